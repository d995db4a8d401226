/*
 * Handles a voice search result by trimming a non-blank query, handing it to MediaBrowserHub for
 * activePkg and then clearing the status text.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.media.MediaBrowserHub

internal class VoiceResultHandlerB(
    private val ctx: Context,
    private val activePkg: String,
    private val voiceStatus: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        // A null or blank result returns without touching voiceStatus, so the last status text
        // remains shown.
        if (!s.isNullOrBlank()) {
            MediaBrowserHub.wakeAndPlay(ctx, activePkg, s.trim())
            voiceStatus.value = null
        }
    }
}
