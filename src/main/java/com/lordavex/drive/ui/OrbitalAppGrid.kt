package com.lordavex.drive.ui

import androidx.compose.ui.unit.dp
import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub

/**
 * The medallion grid of tiles, keyed by package. [cell] is the tile cell size shared by every tile.
 * Gated apps stay visible; whether a tile is gated comes from [isGated].
 */
class OrbitalAppGrid(
    private val shown: List<AppEntry>,
    private val cfg: DriveConfig,
    private val state: DriveState,
    private val passenger: Boolean,
    private val ctx: Context,
    private val cell: Float,
    private val onLaunch: (AppEntry) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Items are keyed by packageName, so a tile keeps its state when the list reorders.
        // Duplicate package names throw. All tiles share one content type for slot reuse.
        scope.items(
            items = shown,
            key = { it.packageName },
            contentType = { null },
        ) { app ->
            val gated = isGated(app, cfg, state, passenger)
            // Asked again on every composition of the tile.
            val isMedia = MediaBrowserHub.isAudioApp(ctx, app.packageName)
            // remember keeps the callback identity stable across recompositions.
            val launch = remember(onLaunch, app) { { onLaunch(app) } }
            // Gated apps are still drawn here; only the flag differs.
            MedallionAppOrb(app, gated, isMedia, cell.dp, launch)
        }
    }
}
