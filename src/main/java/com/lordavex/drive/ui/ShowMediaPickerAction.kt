/*
 * Sets mediaPicker to true, the same effect as OpenMediaPickerAction has.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ShowMediaPickerAction(private val mediaPicker: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    mediaPicker.value = true;
  }
}
