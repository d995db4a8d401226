/*
 * Handles a voice search result: a non-blank query is trimmed and handed to MediaBrowserHub to
 * play through activePkg, then the status line is cleared and the song keyboard hidden.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.media.MediaBrowserHub

internal class VoiceResultHandler(
    private val ctx: Context,
    private val activePkg: String,
    private val voiceStatus: MutableState<String?>,
    private val showSongKb: MutableState<Boolean>,
) : (String?) -> Unit {

    override fun invoke(s: String?) {
        // Null, empty or whitespace-only input such as "  " changes nothing, so the status text
        // and keyboard stay as they were.
        if (!s.isNullOrBlank()) {
            MediaBrowserHub.wakeAndPlay(ctx, activePkg, s.trim())
            voiceStatus.value = null
            showSongKb.value = false
        }
    }
}
