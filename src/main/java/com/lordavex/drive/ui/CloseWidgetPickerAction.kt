/*
 * Callable that closes the widget picker by setting its flag false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class CloseWidgetPickerAction(private val widgetPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { widgetPicker.value = false }
}
