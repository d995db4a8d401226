/*
 * Starts voice listening and shows its status strings through voiceStatusDelegate; a recognised
 * query starts playback in activePkg.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.voice.VoiceSearch

internal class BespokeVoiceSearchAction(
    private val ctx: Context,
    private val voiceStatusDelegate: MutableState<String?>,
    private val activePkg: String
) : () -> Unit {
    override fun invoke() {
    VoiceSearch.listen(ctx, { voiceStatusDelegate.value = it }) { q ->
        if (!q.isNullOrBlank()) {
            // The query is trimmed first, so " jazz " is sent as "jazz".
            MediaBrowserHub.wakeAndPlay(ctx, activePkg, q.trim())
            // The status is cleared only after playback has been requested.
            voiceStatusDelegate.value = null
        }
    }
    }
}
