/*
 * Forwards to startVoiceSongSearch with the same arguments, in the same order, as
 * VoiceSearchAction, so both start the same voice search path. It only holds its constructor
 * states and changes none of them itself.
 */
package com.lordavex.drive.media

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class VoiceSearchSpecAction(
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
