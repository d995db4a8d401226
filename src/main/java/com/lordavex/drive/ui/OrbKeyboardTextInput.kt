/*
 * Appends the typed text to the preview, capped at 80 characters, then sends it; for example, 78
 * characters plus "abc" keeps only "ab".
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

internal class OrbKeyboardTextInput(
  private val orbKbPreviewDelegate: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(txt: String) {
    orbKbPreviewDelegate.value = (orbKbPreviewDelegate.value + txt).take(80)
    CarEmbed.sendQuery(orbKbPreviewDelegate.value, false)
  }
}
