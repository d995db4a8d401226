/*
 * Starts an update check through OtaUpdater and suspends until that call returns.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.update.OtaUpdater

internal suspend fun checkForUpdatesJob(context: Context) {
        OtaUpdater.checkForUpdates(context, false)
    }
