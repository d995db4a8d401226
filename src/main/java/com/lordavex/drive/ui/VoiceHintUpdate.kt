/*
 * Replaces the shared voice hint with each string it receives; it only ever writes non-null text.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class VoiceHintUpdate(
  private val voiceHintDelegate: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    voiceHintDelegate.value = it
  }
}
