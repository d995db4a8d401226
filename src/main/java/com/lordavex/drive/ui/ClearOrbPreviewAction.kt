/*
 * Empties the orb keyboard preview text and also passes an empty query, with its flag false, to
 * CarEmbed.sendQuery.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

internal class ClearOrbPreviewAction(private val orbKbPreview: MutableState<String>) : Function0<Unit> {
  override fun invoke() {
    orbKbPreview.value = "";
    CarEmbed.sendQuery("", false);
  }
}
