/*
 * Renders one app drawer grid cell: it takes the app at the index, works out its gated flag from
 * config, drive state and passenger mode, and passes both to AppCell with the cell size in dp.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry

class AppDrawerGridItem(private val items: List<AppEntry>, private val cfg: DriveConfig, private val state: DriveState, private val passenger: Boolean, private val cell: Float, private val onLaunch: (AppEntry) -> Unit, private val showKb: MutableState<Boolean>) {
	@Composable
	operator fun invoke(scope: LazyGridItemScope, idx: Int) {
		val app = items[idx]
		AppCell(
			app,
			isGated(app, cfg, state, passenger),
			cell.dp,
			remember(onLaunch, app) { LaunchActionPrimary(onLaunch, app, showKb) }
		)
	}
}
