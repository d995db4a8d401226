/*
 * Clears the voice hint after 4 seconds, even if a newer hint was written meanwhile.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class DashboardVoiceHintCoroutine(private val voiceHint: MutableState<String?>) {
    suspend fun invoke() {
        delay(4000)
        voiceHint.value = null
    }
}
