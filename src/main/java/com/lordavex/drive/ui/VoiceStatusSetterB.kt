/*
 * Writes each status text into the shared voice-status state; only the result handlers set it back
 * to null.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class VoiceStatusSetterB(
    private val voiceStatus: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        voiceStatus.value = text
    }
}
