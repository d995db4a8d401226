/*
 * Writes incoming text into the shared voice status state, which a song search submit later resets
 * to null.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class BespokeCircularMediaPodVoiceStatusSetter(
    private val voiceStatus: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        voiceStatus.value = text
    }
}
