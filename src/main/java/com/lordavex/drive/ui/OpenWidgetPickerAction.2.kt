/*
 * Callback that switches the shared widgetPicker state to true when invoked.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class OpenWidgetPickerAction(private val widgetPicker: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    widgetPicker.value = true;
  }
}
