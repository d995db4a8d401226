package com.lordavex.drive.helium

import android.content.Context

import com.lordavex.drive.update.OtaUpdater

// Refreshes the installed version and checks for updates if none was ever checked.
suspend fun heliumOnShowCheck(ctx: Context) {
    OtaUpdater.refreshInstalled(ctx)
    // Zero counts as never checked; once it is set, later calls only refresh.
    if (OtaUpdater.state.value.lastCheckedMs == 0L) {
        OtaUpdater.checkForUpdates(ctx, true)
    }
}
