/*
 * Skips to the next track through the media session bridge, and only falls back to sending a
 * media-next key event when the bridge returns false.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge

internal class BespokeMediaNextAction(
    private val embeddedMediaApp: AppEntry?,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
    // With no embedded app, a null package name is passed to next.
    if (!MediaSessionBridge.next(embeddedMediaApp?.packageName)) {
        if (embeddedMediaApp != null) {
            // The key goes to the embedded app's package, not to whichever player the fallback
            // would reach.
            MediaBrowserHub.sendTargetedMediaButton(
                ctx,
                embeddedMediaApp.packageName,
                KeyEvent.KEYCODE_MEDIA_NEXT
            )
        } else {
            dispatchMediaFallbackKey(ctx, KeyEvent.KEYCODE_MEDIA_NEXT)
        }
    }
    }
}
