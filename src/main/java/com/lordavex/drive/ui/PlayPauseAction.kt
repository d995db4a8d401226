/*
 * Toggles playback through the session bridge and falls back only when the bridge returns false.
 * Whether an embedded app is present decides which bridge call and which fallback run.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge

internal class PlayPauseAction(
    private val embeddedMediaApp: AppEntry?,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        if (embeddedMediaApp != null) {
            if (!MediaSessionBridge.playPausePackage(embeddedMediaApp.packageName)) {
                // When the package-scoped toggle returns false, playback is started through
                // wakeAndPlay rather than by a key event.
                MediaBrowserHub.wakeAndPlay(ctx, embeddedMediaApp.packageName)
            }
        } else if (!MediaSessionBridge.playPause()) {
            mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }
}
