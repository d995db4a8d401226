/*
 * Opens a launcher app into the dashboard's media area by one of three paths: map mode for the
 * Amni map package, direct embedding for audio apps, or the onLaunch gate for anything else.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub

internal class DashboardOpenInMediaBoxAction(
        private val carSurface: Boolean,
        private val hasAmniMap: Boolean,
        private val ctxRoot: Context,
        private val onLaunch: (AppEntry) -> GateDecision,
        private val useAmniMap: MutableState<Boolean>,
        private val page: MutableState<DrivePage>,
        private val launchHint: MutableState<String?>,
        private val autoRegisteredMedia: MutableState<Boolean>,
        private val embeddedWebApp: MutableState<WebAppEntry?>,
        private val embeddedMediaApp: MutableState<AppEntry?>,
        private val mediaHint: MutableState<String?>,
        private val blocked: MutableState<AppEntry?>,
) : (AppEntry) -> Unit {
    override fun invoke(app: AppEntry) {
        val isMap = app.packageName == "com.amniscient.map"
        // The map package switches map mode only on a car surface with hasAmniMap set; otherwise
        // it falls through like any other app.
        if (isMap && carSurface && hasAmniMap) {
            useAmniMap.value = true
            page.value = DrivePage.HOME
            launchHint.value = "Amni-Map active"
        } else {
            // An app counts as native if MediaBrowserHub reports it as audio or its category is
            // MEDIA, and either alone is enough.
            val isNative =
                    MediaBrowserHub.isAudioApp(ctxRoot, app.packageName) ||
                            app.category == AppCategory.MEDIA
            if (isNative) {
                autoRegisteredMedia.value = true
                // The web slot is cleared so that only one embedded app is set at a time.
                embeddedWebApp.value = null
                embeddedMediaApp.value = app
                mediaHint.value = app.label
                page.value = DrivePage.HOME
                MediaBrowserHub.wakeAndPlay(ctxRoot, app.packageName)
                launchHint.value = "▶ ${app.label} (Signed In)"
            } else {
                val out = onLaunch(app)
                // A denied gate stores the app in blocked and changes no other state.
                if (!out.allow) {
                    blocked.value = app
                } else {
                    autoRegisteredMedia.value = true
                    mediaHint.value = app.label
                    // Off a car surface an allowed app only updates the hints, and the embedded
                    // slot and page stay as they were.
                    if (carSurface) {
                        embeddedWebApp.value = null
                        embeddedMediaApp.value = app
                        page.value = DrivePage.HOME
                    }
                    launchHint.value = "▶ ${app.label}"
                }
            }
        }
    }
}
