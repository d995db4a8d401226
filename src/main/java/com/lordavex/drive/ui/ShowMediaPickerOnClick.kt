/*
 * Sets the shared media-picker flag to true on click; this callback never clears it.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the media picker. */
private class ShowMediaPickerOnClick(private val mediaPickerDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { mediaPickerDelegate.value = true }
}
