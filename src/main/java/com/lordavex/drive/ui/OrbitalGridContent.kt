/*
 * Supplies lazy grid content with one medallion tile per entry. Each tile gets its gated flag,
 * whether the package is an audio app, and a remembered callback that calls onLaunch with that
 * entry.
 */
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

/** Builds the grid of medallion tiles from [shown], keyed by package. */
class OrbitalGridContent(
    private val shown: List<AppEntry>,
    private val cfg: DriveConfig,
    private val state: DriveState,
    private val passenger: Boolean,
    private val ctx: Context,
    private val cell: Float,
    private val onLaunch: (AppEntry) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        // Keying by package name lets each tile's state follow its app when the list reorders.
        // Lazy grid keys must be unique, so every package name may appear only once.
        grid.items(
            items = shown,
            key = { it.packageName },
            contentType = { null },
        ) { app ->
            val gated   = isGated(app, cfg, state, passenger)
            val isMedia = MediaBrowserHub.isAudioApp(ctx, app.packageName)
            // Stable per-item launch callback across recompositions.
            val launch = remember(onLaunch, app) { { onLaunch(app) } }
            MedallionAppOrb(app, gated, isMedia, cell.dp, launch)
        }
    }
}
