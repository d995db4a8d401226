/*
 * Overwrites the voice-test state with the message behind a microphone prefix.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal fun setVoiceTestMessage(voiceTestMsg: MutableState<String>, message: String) {
            voiceTestMsg.value = "🎤 $message"
        }
