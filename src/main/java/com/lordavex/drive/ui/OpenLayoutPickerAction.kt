/*
 * Callback that sets the shared layoutPicker flag to true when invoked.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class OpenLayoutPickerAction(private val layoutPicker: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    layoutPicker.value = true;
  }
}
