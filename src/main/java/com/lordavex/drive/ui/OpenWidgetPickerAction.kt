/*
 * Callable that closes the menu, then opens the widget picker, by flipping both shared flags.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class OpenWidgetPickerAction(
    private val menuOpen: MutableState<Boolean>,
    private val widgetPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { menuOpen.value = false; widgetPicker.value = true }
}
