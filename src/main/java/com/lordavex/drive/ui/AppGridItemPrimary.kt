/*
 * Draws one lazy-grid app cell as a medallion orb: the item at the index is cast to AppEntry,
 * checked with isGated, looked up as an audio app, and given a remembered tap action.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub

internal class AppGridItemPrimary(
    private val items: List<Any?>,
    private val cfg: DriveConfig,
    private val state: DriveState,
    private val passenger: Boolean,
    private val ctx: Context,
    private val cell: Float,
    private val onLaunch: (AppEntry) -> Unit,
    private val showKb: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An item that is not an AppEntry throws ClassCastException here.
        val app = items[index] as AppEntry
        val gated = isGated(app, cfg, state, passenger)
        val isAudio = MediaBrowserHub.isAudioApp(ctx, app.packageName)
        // The Float cell is read as dp, so 72f draws a 72.dp orb.
        val cellSize = cell
        // Keyed on onLaunch and app only, so recompositions reuse one action until either of them
        // changes.
        val onTap = remember(onLaunch, app) { LaunchActionPrimary(onLaunch, app, showKb) }
        MedallionAppOrb(
            app,
            gated,
            isAudio,
            cellSize.dp,
            onTap,
        )
    }
}
