/*
 * Starts voice input once the microphone permission is held.
 */
package com.lordavex.drive.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lordavex.drive.voice.VoiceSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DashboardVoiceAction(
    private val ctxRoot: Context,
    private val startVoice: () -> Unit,
    private val micPerm: ManagedActivityResultLauncher<String, Boolean>?,
    private val navScope: CoroutineScope,
    private val voiceHint: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With the permission already granted, voice starts at once and no prompt is shown.
        if (VoiceSearch.hasMicPermission(ctxRoot)) {
            startVoice()
            return
        }
        // A null launcher means no runtime prompt can be shown, so the user gets a text hint
        // instead.
        if (micPerm != null) {
            micPerm.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            voiceHint.value = "Grant Microphone in Amni-Drive Settings → WIRE on phone"
            // DashboardVoiceHintCoroutine clears this hint after 4 seconds.
            navScope.launch { DashboardVoiceHintCoroutine(voiceHint).invoke() }
        }
    }
}
