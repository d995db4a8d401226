/*
 * Removes the preview's last character and sends the result through CarEmbed.sendQuery; an empty
 * preview stays empty and is still sent.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

internal class OrbKeyboardBackspace(
  private val orbKbPreviewDelegate: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    orbKbPreviewDelegate.value = orbKbPreviewDelegate.value.dropLast(1)
    CarEmbed.sendQuery(orbKbPreviewDelegate.value, false)
  }
}
