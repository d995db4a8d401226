/*
 * Submits a song search for the active package. A non-blank query is stored, played, and then
 * clears the voice status and hides the song keyboard; null or blank input changes nothing.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BespokeCircularMediaPodSongSearchSubmit(
    private val ctx: Context,
    private val activePkg: String,
    private val songQuery: MutableState<String>,
    private val voiceStatus: MutableState<String?>,
    private val showSongKb: MutableState<Boolean>,
) : (String?) -> Unit {
    override fun invoke(s: String?) {
                val q = s
                if (!q.isNullOrBlank()) {
                    // The stored query keeps the text exactly as given, while playback gets the
                    // trimmed text: "  jazz " is stored as typed and played as "jazz".
                    songQuery.value = q
                    com.lordavex.drive.media.MediaBrowserHub.wakeAndPlay(ctx, activePkg, q.trim())
                    voiceStatus.value = null
                    showSongKb.value = false
                }
    }
}
