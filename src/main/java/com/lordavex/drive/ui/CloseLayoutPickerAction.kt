/*
 * Callable that closes the layout picker by setting its flag false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class CloseLayoutPickerAction(private val layoutPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { layoutPicker.value = false }
}
