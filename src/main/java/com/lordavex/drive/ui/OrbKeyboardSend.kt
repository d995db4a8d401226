/*
 * Submits the preview through CarEmbed.sendQuery with flags unlike the per-keystroke calls, then
 * closes the orb keyboard by clearing its flag.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

internal class OrbKeyboardSend(
  private val orbKbPreviewDelegate: MutableState<String>,
  private val orbKbOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    CarEmbed.sendQuery(orbKbPreviewDelegate.value, true, false)
    orbKbOpenDelegate.value = false
  }
}
