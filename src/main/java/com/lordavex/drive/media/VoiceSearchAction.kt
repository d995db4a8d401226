/*
 * Starts a voice song search. It hands startVoiceSongSearch the context, the app entry and the
 * shared voice status, query, controller and keyboard states it was built with. The action adds no
 * logic of its own.
 */
package com.lordavex.drive.media

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class VoiceSearchAction(
    private val ctx: Context,
    private val voiceStatus: MutableState<String?>,
    private val searchQuery: MutableState<String>,
    private val app: AppEntry,
    private val ctrl: MutableState<MediaControllerCompat?>,
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startVoiceSongSearch(ctx, voiceStatus, searchQuery, app, ctrl, showKb)
    }
}
