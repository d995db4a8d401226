/*
 * Sets the shared widget-picker flag to true on click, the same effect as ShowWidgetPickerOnClick.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the widget picker. */
private class ShowWidgetPickerFromMenu(private val widgetPickerDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { widgetPickerDelegate.value = true }
}
