/*
 * Toggles play/pause using the same steps as BespokeMediaPlayPauseAction: the embedded app's
 * session, then wakeAndPlay, otherwise the general session, then a key.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge

internal class BespokeMediaPlayPauseAltAction(
    private val embeddedMediaApp: AppEntry?,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
    if (embeddedMediaApp != null) {
        // A false result means the package's session did not handle the toggle.
        if (!MediaSessionBridge.playPausePackage(embeddedMediaApp.packageName)) {
            MediaBrowserHub.wakeAndPlay(ctx, embeddedMediaApp.packageName)
        }
    } else {
        // Reached only when no embedded app was given.
        if (!MediaSessionBridge.playPause()) {
            dispatchMediaFallbackKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }
    }
}
