package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent

import com.lordavex.drive.media.MediaSessionBridge

import kotlin.Unit

internal class MediaSourcePlayPauseAndClose(
    private val ctx: Context,
    private val onClose: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Fall back to a media key event when no session handled the toggle
        if (!MediaSessionBridge.playPause()) mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Closes whether the session or the media key event handled the toggle.
        onClose()
    }
}
