/*
 * Callback that copies each incoming status message into the shared voice status state.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MediaSourceVoiceStatusUpdate(
    private val voiceStatus: MutableState<String?>,
) : (String) -> kotlin.Unit {

    override fun invoke(it: String) {
        voiceStatus.value = it
    }
}
