/*
 * Callback that hides the orb keyboard by setting the shared open flag to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class CloseOrbKeyboardAction(private val orbKbOpen: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    orbKbOpen.value = false;
  }
}
