/*
 * Compose disposal result that calls VoiceSearch.stop() when its effect is disposed, which ends
 * voice search.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.DisposableEffectResult

import com.lordavex.drive.voice.VoiceSearch

internal class DashboardVoiceSearchDisposable : DisposableEffectResult {
    override fun dispose() {
        VoiceSearch.stop()
    }
}
