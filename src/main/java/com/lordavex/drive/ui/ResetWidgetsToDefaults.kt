/*
 * Restores the widget list to DashWidget.DEFAULTS, reports that list, and resets width mode to 1
 * and compact cards to true through their callbacks.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ResetWidgetsToDefaults(private val onChange: Function1<List<DashWidget>, Unit>, private val onWidthMode: Function1<Int, Unit>, private val onCompactCards: Function1<Boolean, Unit>, private val widgetList: MutableState<List<DashWidget>>) : Function0<Unit> {

    override fun invoke() {
        widgetList.value = DashWidget.DEFAULTS
        onChange(DashWidget.DEFAULTS)
        onWidthMode(1)
        onCompactCards(true)
    }
}
