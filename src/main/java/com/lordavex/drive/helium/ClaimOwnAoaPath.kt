package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.wire.AoaProbeService

/** PATH TEST, stage 1 — persist "own" as the AA path, then claim the AOA now. */
suspend fun claimOwnAoaPath(app: AmniDriveApp, context: Context) {
    // The mode is saved before the claim, so "own" stays stored if the claim fails.
    app.configStore.setAaPathMode("own")
    AoaProbeService.claim(context)
}
