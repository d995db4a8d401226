/*
 * Sets the shared mediaPicker state to true each time it is invoked.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class OpenMediaPickerAction(private val mediaPicker: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    mediaPicker.value = true;
  }
}
