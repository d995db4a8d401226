/*
 * Chooses a media app to embed automatically, at most once while the auto-registered flag stays
 * true. It prefers the package of the live now-playing session, then three fixed music packages in
 * order. On success it stores the app, shows its label as a hint and sets the flag.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.NowPlaying

/** Embeds the most likely music app once, preferring the app that is currently playing. */
internal fun autoStartMedia(
    context: Context,
    apps: List<AppEntry>,
    autoRegisteredMedia: MutableState<Boolean>,
    embeddedMediaApp: MutableState<AppEntry?>,
    embeddedWebApp: MutableState<WebAppEntry?>,
    liveNp: State<NowPlaying?>,
    mediaHint: MutableState<String?>,
) {
    // This runs on every call, before the guard, so the session bridge is started even when
    // nothing is chosen.
    MediaSessionBridge.ensureStarted(context)
    if (autoRegisteredMedia.value ||
        embeddedMediaApp.value != null ||
        embeddedWebApp.value != null
    ) {
        return
    }
    if (apps.isEmpty()) return
    val live = liveNp.value
    var chosen: AppEntry? = null
    if (!live?.pkg.isNullOrBlank()) {
        chosen = apps.firstOrNull { it.packageName.equals(live!!.pkg, ignoreCase = true) }
    }
    if (chosen == null) {
        chosen = apps.firstOrNull { it.packageName.equals("com.spotify.music", ignoreCase = true) }
            ?: apps.firstOrNull {
                it.packageName.equals("com.google.android.apps.youtube.music", ignoreCase = true)
            }
            ?: apps.firstOrNull {
                it.packageName.equals("com.apple.android.music", ignoreCase = true)
            }
    }
    // With no match the flag stays false, so a later call with other apps or a live session can
    // try again.
    if (chosen != null) {
        embeddedMediaApp.value = chosen
        mediaHint.value = chosen.label
        autoRegisteredMedia.value = true
    }
}
