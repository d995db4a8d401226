package com.lordavex.drive.ui

import android.view.KeyEvent

/** Goes to next media track via bridge or media key. */
internal class MediaNextOrKey(private val ctx: android.content.Context) : () -> Unit {
    /**
     * Sends the next-track media key only when the bridge returns false.
     */
    override fun invoke() { if (!com.lordavex.drive.media.MediaSessionBridge.next()) mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_NEXT) }
}
