/*
 * Suspends for 2800 ms, then sets the voice hint to null; if the coroutine is cancelled first, the
 * hint stays set.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearVoiceHintAfter2800(voiceHintDelegate: MutableState<String?>) {
  delay(2800)
  voiceHintDelegate.value = null
}
