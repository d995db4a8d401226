package com.lordavex.drive.ui

import android.view.KeyEvent

/** Toggles media play/pause via bridge or media key. */
internal class MediaPlayPause(private val ctx: android.content.Context) : () -> Unit {
    /**
     * Sends the play/pause media key only when the bridge returns false.
     */
    override fun invoke() { if (!com.lordavex.drive.media.MediaSessionBridge.playPause()) mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
}
