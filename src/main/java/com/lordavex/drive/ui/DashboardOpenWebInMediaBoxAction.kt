/*
 * Puts a web app into the media area and switches to the home page.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class DashboardOpenWebInMediaBoxAction(
    private val autoRegisteredMedia: MutableState<Boolean>,
    private val embeddedMediaApp: MutableState<AppEntry?>,
    private val embeddedWebApp: MutableState<WebAppEntry?>,
    private val mediaHint: MutableState<String?>,
    private val page: MutableState<DrivePage>,
    private val launchHint: MutableState<String?>,
) : (WebAppEntry) -> Unit {
    override fun invoke(w: WebAppEntry) {
        autoRegisteredMedia.value = true
        // Clearing embeddedMediaApp keeps just one embedded slot filled, so the web app replaces
        // any native one.
        embeddedMediaApp.value = null
        embeddedWebApp.value = w
        mediaHint.value = w.label
        page.value = DrivePage.HOME
        launchHint.value = "${w.emoji} ${w.label}"
    }
}
