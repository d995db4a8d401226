/*
 * Handles text submitted to the orb. Usable text becomes the preview, is sent to CarEmbed, closes
 * the keyboard and shows a routing hint that a coroutine launched on navScope clears after four
 * seconds. Any other input launches a coroutine that shows a no-match hint for three seconds
 * instead. Both branches share voiceHint with the coroutines they start.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class OrbKeyboardSubmit(private val navScope: CoroutineScope, private val orbKbPreview: MutableState<String>, private val orbKbOpen: MutableState<Boolean>, private val voiceHint: MutableState<String?>) : Function1<String?, Unit> {
  override fun invoke(text: String?) {
    // isNullOrBlank covers null, empty and whitespace-only text, so all three take the no-match
    // branch.
    if (!text.isNullOrBlank()) {
      orbKbPreview.value = text
      CarEmbed.sendQuery(text, true, true)
      orbKbOpen.value = false
      // For example, the text home produces the hint Routing “home”, with typographic quotes.
      voiceHint.value = "Routing \u201c" + text + "\u201d"
      navScope.launch(block = VoiceRouteCoroutine(voiceHint))
    } else {
      navScope.launch(block = VoiceNoMatchCoroutine(voiceHint))
    }
  }
}

/** Clears the "Routing …" hint once it has been shown for four seconds. */
internal class VoiceRouteCoroutine(private val voiceHint: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(4000)
    voiceHint.value = null
  }
}

/** Tells the driver nothing was heard, then clears the hint. */
internal class VoiceNoMatchCoroutine(private val voiceHint: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    voiceHint.value = "No match — try again"
    delay(3000)
    voiceHint.value = null
  }
}
