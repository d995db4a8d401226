/*
 * Starts a background download and install of a remote release, unless a download is already in
 * progress.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.launch

internal suspend fun Context.remoteReleaseInstall(rel: OtaUpdater.RemoteRelease) {
    if (OtaUpdater.state.value.downloadingId != null) return
    HeliumSettings.bg.launch {
        // Uses a fixed id, a title built from versionName, and the release's url and sha256.
        OtaUpdater.downloadAndInstall(
            this@remoteReleaseInstall,
            "amni-drive",
            "Amni-Drive v${rel.versionName}",
            rel.url,
            rel.sha256,
        )
    }
}
