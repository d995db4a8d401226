/*
 * Opens the orb keyboard by setting the shared orbKbOpen flag to true.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ShowOrbKeyboardAction(private val orbKbOpen: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    orbKbOpen.value = true;
  }
}
