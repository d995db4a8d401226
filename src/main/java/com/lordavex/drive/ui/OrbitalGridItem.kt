/*
 * Renders one orbital grid cell: it takes the app at the index, works out whether it is gated and
 * whether MediaBrowserHub counts its package as audio, then passes these with the dp cell size to
 * MedallionAppOrb.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.unit.dp
import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub

class OrbitalGridItem(private val items: List<AppEntry>, private val cfg: DriveConfig, private val state: DriveState, private val passenger: Boolean, private val ctx: Context, private val cell: Float, private val onLaunch: (AppEntry) -> Unit) {
	@Composable
	operator fun invoke(scope: LazyGridItemScope, idx: Int) {
		val app = items[idx]
		MedallionAppOrb(
			app,
			isGated(app, cfg, state, passenger),
			MediaBrowserHub.isAudioApp(ctx, app.packageName),
			cell.dp,
			remember(onLaunch, app) { OrbitalLaunchAction(onLaunch, app) }
		)
	}
}
