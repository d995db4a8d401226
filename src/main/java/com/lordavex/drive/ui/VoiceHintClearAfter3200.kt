/*
 * Suspends for 3200 ms, then sets the voice hint to null; if the coroutine is cancelled first, the
 * hint stays set.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearVoiceHintAfter3200(voiceHintDelegate: MutableState<String?>) {
  delay(3200)
  voiceHintDelegate.value = null
}
