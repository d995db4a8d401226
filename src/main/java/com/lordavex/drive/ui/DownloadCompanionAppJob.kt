/*
 * Installs a companion app through OtaUpdater, passing its id, download URL and SHA-256 digest,
 * with a "name version" label.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.update.OtaUpdater

internal suspend fun downloadCompanionAppJob(context: Context, app: OtaUpdater.CompanionApp) {
        OtaUpdater.downloadAndInstall(
            context, app.id, "${app.name} ${app.versionName}",
            app.downloadUrl, app.sha256,
        )
    }
