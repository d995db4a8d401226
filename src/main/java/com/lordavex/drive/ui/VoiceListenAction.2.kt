/*
 * Starts VoiceSearch.listen on ctxRoot, passing a VoiceHintUpdate that wraps voiceHint and an
 * OrbKeyboardSubmit built from the same shared states, so whatever VoiceSearch hands that callback
 * is handled like text submitted from the keyboard.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.voice.VoiceSearch
import kotlinx.coroutines.CoroutineScope

internal class OrbVoiceListenAction(private val ctxRoot: Context, private val voiceHint: MutableState<String?>, private val navScope: CoroutineScope, private val orbKbPreview: MutableState<String>, private val orbKbOpen: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    VoiceSearch.listen(ctxRoot, VoiceHintUpdate(voiceHint), OrbKeyboardSubmit(navScope, orbKbPreview, orbKbOpen, voiceHint));
  }
}
