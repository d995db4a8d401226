/*
 * Downloads and installs a release through OtaUpdater under a fixed id, passing its URL and
 * SHA-256 digest with a versioned label.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.update.OtaUpdater

internal suspend fun downloadReleaseJob(context: Context, rel: OtaUpdater.RemoteRelease) {
        val label = "Orbit-Drive v${rel.versionName}"
        OtaUpdater.downloadAndInstall(
            context, "amni-drive", label, rel.url, rel.sha256,
        )
    }
