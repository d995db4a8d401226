/*
 * Adds or removes widget w depending on the on flag, then stores and reports the resulting list.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ToggleWidget(private val on: Boolean, private val w: DashWidget, private val onChange: Function1<List<DashWidget>, Unit>, private val widgetList: MutableState<List<DashWidget>>) : Function0<Unit> {

    override fun invoke() {
        // The last remaining widget cannot be turned off
        val list = if (on) {
            if (widgetList.value.size > 1) {
                // List minus drops the first element equal to w; with one widget left the
                // unchanged list is still reassigned and reported.
                widgetList.value - w
            } else {
                widgetList.value
            }
        } else {
            // Plus appends w at the end even when it is already present.
            widgetList.value + w
        }
        widgetList.value = list
        onChange(list)
    }
}
