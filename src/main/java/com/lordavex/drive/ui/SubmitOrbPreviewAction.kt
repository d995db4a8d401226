/*
 * Sends the current preview text to CarEmbed and closes the orb keyboard, but does nothing at all
 * when the preview is blank.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

internal class SubmitOrbPreviewAction(private val orbKbPreview: MutableState<String>, private final val orbKbOpen: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    if (orbKbPreview.value.isNotBlank()) {
      CarEmbed.sendQuery(orbKbPreview.value, true, true);
      orbKbOpen.value = false;
    }
  }
}
