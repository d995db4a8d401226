package com.lordavex.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry

// Orbital rotary launcher: a wheel of the first apps beside a grid of all shown apps,
// stacked in a column on tall layouts and placed in a row otherwise.
@Composable
private fun OrbitalRotaryLauncher(
    shown: List<AppEntry>,
    cfg: DriveConfig,
    state: DriveState,
    passenger: Boolean,
    cell: Dp,
    onVoiceLaunch: () -> Unit,
    onLaunch: (AppEntry) -> Unit,
) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    val density = LocalDensity.current

    // The angle lives above both layout branches, so the wheel's rotation survives a switch
    // between column and row.
    var spinDeg by remember { mutableFloatStateOf(0f) }

    // The wheel holds at most the first eight apps.
    val ringApps = remember(shown) { shown.take(8) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Tall only when height exceeds width by more than 5%; near-square layouts use the row.
        val sq = maxHeight > maxWidth * 1.05f
        // Wheel size. At 400x800dp: ws = 352, hs = 400, so ds = 352. At 1000x500dp: ws = 470, hs =
        // 480, so ds = 470.
        val ws = if (sq) maxWidth * 0.88f else maxHeight * 0.94f
        val hs = if (sq) maxHeight * 0.50f else maxWidth * 0.48f
        // The 190dp floor holds even when the space is smaller.
        val ds = minOf(ws, hs).coerceAtLeast(190.dp)

        val wheelComposable: @Composable () -> Unit = {
            WheelComposable(density, ds, spinDeg, { spinDeg = it }, p, ringApps,
                            onVoiceLaunch, cfg, state, passenger, onLaunch)
        }

        if (sq) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            wheelComposable()
            // weight(1f) gives the grid whatever space the wheel leaves.
            LazyVerticalGrid(GridCells.Adaptive(cell), Modifier.weight(1f).fillMaxWidth(),
                             verticalArrangement = Arrangement.spacedBy(9.dp),
                             horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // The grid lists every shown app, including those already on the wheel.
                items(shown) { a ->
                    LaunchApp(a, ctx, cfg, state, passenger, cell) { onLaunch(a) }
                }
            }
        } else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            wheelComposable()
            LazyVerticalGrid(GridCells.Adaptive(cell), Modifier.weight(1f).fillMaxHeight(),
                             verticalArrangement = Arrangement.spacedBy(10.dp),
                             horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                items(shown) { a ->
                    LaunchApp(a, ctx, cfg, state, passenger, cell) { onLaunch(a) }
                }
            }
        }
    }
}
