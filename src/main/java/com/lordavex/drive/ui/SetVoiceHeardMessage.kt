/*
 * Writes recognised speech into the voice-test state, and null or blank input leaves the previous
 * text unchanged.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal fun setVoiceHeardMessage(voiceTestMsg: MutableState<String>, message: String?) {
            if (!message.isNullOrBlank()) voiceTestMsg.value = "✓ Heard: “$message”"
        }
