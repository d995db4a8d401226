package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry

/**
 * Honeycomb layout: the apps are split into rows of hexagon cells sized to the available width,
 * with every odd row shifted by half a cell so the cells interlock.
 */
@Composable
private fun HoneycombHexGrid(entries: List<AppEntry>, config: DriveConfig, state: DriveState,
                     passenger: Boolean, buttonSize: Dp, onLaunch: (AppEntry) -> Unit) {
    val a = LocalAmni.current
    // The stroke width is converted to pixels once, outside the per-cell Canvas draw.
    val stroke = with(LocalDensity.current) { 1.5.dp.toPx() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The cell size is clamped to 88–128dp whatever button size is passed in.
        val cell = buttonSize.coerceIn(88.dp, 128.dp)
        // Cells are 8% taller than wide, so a 100dp cell is 108dp tall.
        val cellH = cell * 1.08f
        val gap = 8.dp
        // Half a cell is reserved for the odd-row offset, and each cell takes its width plus one
        // gap. For example, 600dp wide with 100dp cells gives (600 − 50) / 108 = 5 columns. At
        // least 2 columns are always used, even if they overflow a narrow width.
        val cols = ((maxWidth - cell * 0.5f) / (cell + gap)).toInt().coerceAtLeast(2)
        // The last row may be shorter than cols. An empty list produces no rows.
        val rows = entries.chunked(cols)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            rows.forEachIndexed { ri, row ->
                Row(Modifier.padding(start = if (ri % 2 == 1) (cell + gap) * 0.5f else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { app ->
                        val allowed = !isGated(app, config, state, passenger)
                        val icon = rememberAppIcon(app.packageName)
                        Box(Modifier.size(cell, cellH).clip(HexagonCellShape)
                            .background(Brush.verticalGradient(listOf(a.panel2, a.panel)), HexagonCellShape)
                            .clickable { onLaunch(app) },
                            contentAlignment = Alignment.Center) {
                            Canvas(Modifier.fillMaxSize()) {
                                val (fill, st) = hexStrokeDraw(allowed, a, stroke); drawHexToken(fill, st)
                            }
                            Column(Modifier.padding(horizontal = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                if (icon != null) Image(bitmap = icon, contentDescription = app.label, modifier = Modifier.size(cell * 0.44f).clip(CircleShape))
                                else Text(app.label.take(1).uppercase(), color = a.acc, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(app.label, color = a.ink, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}
