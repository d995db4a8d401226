/*
 * Hides the orb keyboard by setting its shared open flag to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class OrbKeyboardDismiss(
  private val orbKbOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    orbKbOpenDelegate.value = false
  }
}
