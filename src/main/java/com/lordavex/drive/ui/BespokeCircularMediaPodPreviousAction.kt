/*
 * Handles the previous-track button. It first asks the media session bridge, passing the embedded
 * app's package or null when there is no embedded app.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent
import com.lordavex.drive.launcher.AppEntry

internal class BespokeCircularMediaPodPreviousAction(
    private val embeddedMediaApp: AppEntry?,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
                        // Only when prev returns false is a key event sent: a previous key
                        // targeted at the embedded app if one exists, otherwise the generic
                        // fallback dispatch.
                        if (!com.lordavex.drive.media.MediaSessionBridge.prev(embeddedMediaApp?.packageName))
                            if (embeddedMediaApp != null) com.lordavex.drive.media.MediaBrowserHub.sendTargetedMediaButton(ctx, embeddedMediaApp.packageName, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                            else dispatchMediaFallbackKey(ctx, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    }
}
