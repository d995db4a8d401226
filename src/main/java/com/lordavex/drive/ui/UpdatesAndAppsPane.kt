/*
 * Lays out the updates page from OtaUpdater's state flow: the app's own version and status, the
 * install, check and finish buttons, the auto-check toggle, then one row per companion app. Long
 * actions run in a coroutine scope tied to this composition, which is cancelled when the pane
 * leaves; the other actions call OtaUpdater directly.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.launch

/** OTA & AMNI APPS page: the updater's state, check now, install, and the companion apps. */
@Composable
fun UpdatesAndAppsPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each emission of the updater state recomposes the whole page.
    val s by OtaUpdater.state.collectAsState()
    val m = s.selfRelease
    PaneHeader("Amni-Drive updates")
    // The ok flag is !selfUpdateAvailable, so a pending update shows the red dot and no pending
    // update shows green.
    PaneInfo(
        "Amni-Drive v${s.currentVersionName} (build ${s.currentVersionCode})",
        if (s.selfUpdateAvailable && m != null) "New version v${m.versionName} (build ${m.versionCode}) is ready."
        else if (m == null) "Updates come from vendor.example."
        else "Up to date. Latest on vendor.example is v${m.versionName}.",
        !s.selfUpdateAvailable,
    )
    m?.notes?.takeIf { it.isNotBlank() }?.let { PaneNote(it) }
    // The fraction is scaled, truncated and clamped: 0.456 shows 45%, and 1.2 shows 100%.
    s.downloadingId?.let { id ->
        PaneInfo("Downloading $id", "${(s.downloadProgress * 100).toInt().coerceIn(0, 100)}%", null)
    }
    s.statusMsg?.let { PaneNote(it) }
    s.errorMsg?.let { PaneInfo("Problem", it, false) }
    // Install needs both the flag and a release, since the version name is read from m.
    if (s.selfUpdateAvailable && m != null) {
        PaneButton("Install update", "Amni-Drive v${m.versionName}", "INSTALL") { scope.launch { OtaUpdater.installSelf(ctx, m) } }
    }
    PaneButton("Check for updates", "", if (s.checking) "CHECKING..." else "CHECK NOW") {
        scope.launch { OtaUpdater.checkNow(ctx) }
    }
    // Finish depends only on a stored APK path, not on selfUpdateAvailable.
    if (s.pendingInstallApkPath != null) {
        PaneButton("Finish install", "Android needs one more tap to finish.", "FINISH") { OtaUpdater.finishPendingInstall(ctx) }
    }
    PaneToggle(
        "Check for updates automatically",
        "Checks vendor.example every 6 hours. Every download is checked before it installs.",
        s.autoCheckEnabled,
    ) { on -> OtaUpdater.setAutoCheck(ctx, on) }

    PaneHeader("Amni apps for your car")
    // Before the updater reports any app statuses, rows come from FALLBACK_CATALOG wrapped in
    // CompanionAppStatus with fixed arguments.
    val cat = s.apps.ifEmpty { OtaUpdater.FALLBACK_CATALOG.map { OtaUpdater.CompanionAppStatus(it, false, 0L, null) } }
    for (st in cat) {
        val app = st.app
        // The version name is preferred: with a null name and version code 57 this reads "v57".
        val installed = "v${st.installedVersionName ?: st.installedVersionCode}"
        // The first true branch wins, so an installed app with an update shows the update text,
        // not "Installed".
        val line = when {
            st.updateAvailable -> "Installed $installed, v${app.versionName} available."
            st.installed -> "Installed $installed."
            st.prebundled -> "Built into Amni-Drive: v${app.versionName}, installs offline."
            // The size is divided twice by 1024 in integer math, so 5,500,000 bytes shows 5 MB and
            // anything under 1 MiB shows 0 MB.
            app.versionName.isNotBlank() -> "Available: v${app.versionName}" + if (app.size > 0) ", ${app.size / 1024 / 1024} MB." else "."
            else -> "From vendor.example."
        }
        val label = when {
            // Only the app being downloaded shows a percent, and here it is not clamped, unlike
            // the info row above.
            s.downloadingId == app.id -> "${(s.downloadProgress * 100).toInt()}%"
            st.updateAvailable -> "UPDATE"
            st.installed -> "OPEN"
            else -> "INSTALL"
        }
        // The blurb and the status line are joined with one space into the detail text.
        PaneButton(app.name, "${app.blurb} $line", label) {
            // An up-to-date installed app opens; a missing or outdated app installs.
            if (st.installed && !st.updateAvailable) OtaUpdater.launchCompanion(ctx, app)
            else scope.launch { OtaUpdater.installCompanion(ctx, app) }
        }
    }
}
