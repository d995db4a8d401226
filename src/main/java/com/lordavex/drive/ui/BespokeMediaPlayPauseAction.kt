/*
 * Toggles play/pause through a media session, falling back to starting playback or sending a
 * play/pause key when the session call returns false.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge

internal class BespokeMediaPlayPauseAction(
    private val embeddedMediaApp: AppEntry?,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
    // If embedded media app, prefer its own session
    if (embeddedMediaApp != null) {
        if (!MediaSessionBridge.playPausePackage(embeddedMediaApp.packageName)) {
            // If that package's session does not take the toggle, wakeAndPlay starts it instead of
            // sending a key.
            MediaBrowserHub.wakeAndPlay(ctx, embeddedMediaApp.packageName)
        }
    } else {
        // With no embedded app, the untargeted toggle is tried first and the key is only sent if
        // it fails.
        if (!MediaSessionBridge.playPause()) {
            dispatchMediaFallbackKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }
    }
}
