/*
 * Swaps the widget at idx with the one before it in a copied list, then stores and reports the new
 * order.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MoveWidgetUp(private val idx: Int, private val onChange: Function1<List<DashWidget>, Unit>, private val widgetList: MutableState<List<DashWidget>>) : Function0<Unit> {

    override fun invoke() {
        val l = widgetList.value.toMutableList()
        val tmp = l[idx]
        // Needs idx of at least 1, or idx - 1 is out of bounds.
        l[idx] = l[idx - 1]
        l[idx - 1] = tmp
        widgetList.value = l
        onChange(l)
    }
}
