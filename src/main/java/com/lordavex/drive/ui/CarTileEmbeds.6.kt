package com.lordavex.drive.ui

import android.content.Context
import android.view.Surface
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.voice.VoiceSearch

private fun readKeyboardShown(state: MutableState<Boolean>): Boolean = state.value
private fun writeKeyboardShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readVideoSurface(state: MutableState<Triple<Surface?, Int, Int>>): Triple<Surface?, Int, Int> = state.value
private fun readShowKb(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowKb(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readVoiceText(state: MutableState<String>): String = state.value

private fun readVoiceStatus(state: MutableState<String>): String = state.value

/**
 * Starts speech recognition; partial results update the voice status, and a non-blank
 * final transcript is typed into the media app followed by Enter.
 */
private fun startAppVoice(
    context: Context,
    voiceStatus: MutableState<String>,
    showKb: MutableState<Boolean>,
) {
    VoiceSearch.listen(
        context = context,
        onPartial = { voiceStatus.value = it },
        onFinal = { spoken ->
            if (!spoken.isNullOrBlank()) {
                // The text is typed before the Enter key so that the submitted query already holds
                // the spoken words.
                CarApps.sendText("media", spoken)
                CarApps.sendKeyCode("media", 66)  // ENTER
                voiceStatus.value = "Sent “$spoken”"
                showKb.value = false
            }
        },
    )
}
