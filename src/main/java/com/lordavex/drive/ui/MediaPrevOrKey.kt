package com.lordavex.drive.ui

import android.view.KeyEvent

/** Goes to previous media track via bridge or media key. */
internal class MediaPrevOrKey(private val ctx: android.content.Context) : () -> Unit {
    /**
     * Sends the previous-track media key only when the bridge returns false.
     */
    override fun invoke() { if (!com.lordavex.drive.media.MediaSessionBridge.prev()) mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
}
