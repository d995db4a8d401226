/*
 * Handles the microphone permission result: it starts voice input when granted and otherwise shows
 * a hint through voiceHint.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class DashboardMicPermResult(
    private val startVoice: () -> Unit,
    private val voiceHint: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            startVoice()
        } else {
            voiceHint.value = "Mic permission needed"
        }
    }
}
