/*
 * Sets the shared layout-picker flag to true on click; this callback never clears it.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the layout picker. */
private class ShowLayoutPickerOnClick(private val layoutPickerDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { layoutPickerDelegate.value = true }
}
