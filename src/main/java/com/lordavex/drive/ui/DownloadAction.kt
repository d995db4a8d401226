/*
 * Click handler that starts a download and install of the map companion app through OtaUpdater. It
 * does so only when the map app is missing or needs an update, companion details are known, and
 * the shared OTA state shows no download running.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.State
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DownloadAction(
    private val amniMapInstalled: Boolean,
    private val mapNeedsUpdate: Boolean,
    private val mapCompanion: OtaUpdater.CompanionApp?,
    private val scope: CoroutineScope,
    private val otaDelegate: State<OtaUpdater.OtaState>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Download only when the map app is missing or outdated and no download is running.
        if (!amniMapInstalled || mapNeedsUpdate) {
            // A null companion skips the download without any feedback.
            mapCompanion?.let { c ->
                if (otaDelegate.value.downloadingId == null) {
                    // The suspending download runs in the given scope rather than in the click
                    // callback, using the companion's id, name, URL and sha256 as given.
                    scope.launch { OtaUpdater.downloadAndInstall(ctx, c.id, c.name, c.downloadUrl, c.sha256) }
                }
            }
        }
    }
}
