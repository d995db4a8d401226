/*
 * Goes back one track. It tries the media session bridge first and falls back to a media-button
 * key event only when that call returns false.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge

internal class PrevTrackAction(
    private val embeddedMediaApp: AppEntry?,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        if (!MediaSessionBridge.prev(embeddedMediaApp?.packageName)) {
            if (embeddedMediaApp != null) {
                // With an embedded app, the key event is aimed at that package. Otherwise the
                // package-less mediaKey helper is used.
                MediaBrowserHub.sendTargetedMediaButton(ctx, embeddedMediaApp.packageName, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            } else mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
    }
}
