package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.launch

// Launches the companion app when it is installed and current, otherwise downloads and installs it.
internal suspend fun Context.installOrOpen(st: OtaUpdater.CompanionAppStatus, ap: OtaUpdater.CompanionApp) {
    // Only one download runs at a time, so a tap during a download does nothing.
    if (OtaUpdater.state.value.downloadingId != null) return
    if (st.installed && !st.updateAvailable) {
        // If the package has no launch intent, nothing opens.
        packageManager.getLaunchIntentForPackage(ap.packageName)?.let { HeliumSettings.open(this, it) }
    } else HeliumSettings.bg.launch {
        OtaUpdater.downloadAndInstall(
            this@installOrOpen,
            ap.id,
            "${ap.name} ${ap.versionName}",
            ap.downloadUrl,
            ap.sha256,
        )
    }
}
