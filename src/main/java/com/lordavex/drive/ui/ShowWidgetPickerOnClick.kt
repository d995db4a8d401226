/*
 * Sets the shared widget-picker flag to true on click; this callback never clears it.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the widget picker. */
private class ShowWidgetPickerOnClick(private val widgetPickerDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { widgetPickerDelegate.value = true }
}
