/*
 * Closes the media picker by setting its shared open flag to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MediaPickerDismiss(
  private val mediaPickerDelegate: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    mediaPickerDelegate.value = false
  }
}
