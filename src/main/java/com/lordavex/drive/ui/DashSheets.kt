/*
 * Builds the dashboard's bottom sheets on one frame: DashSheet draws a scrim with a scrolling
 * panel, and each sheet fills it with monospace section titles and rows of chips. Most settings
 * are not held here. Chips report through callbacks, or through AmniMapStudio.update for the map
 * studio, and their highlighted state comes back in through the parameters. The exception is the
 * widget picker, which edits a working copy of its list and pushes each result out.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.AppEntry

/** A bottom sheet over a scrim; tapping the scrim closes it, taps on the sheet stay inside. */
@Composable
internal fun DashSheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalAmni.current
    // The scrim's clickable covers the whole screen, so any tap the panel does not consume reaches
    // onClose.
    Box(Modifier.fillMaxSize().background(p.scrim).clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // Modifier order matters here. clip comes before background so the panel fill gets the
        // rounded top corners. The empty clickable with no indication consumes taps before they
        // can fall through to the scrim. verticalScroll comes before padding so the 14dp inset
        // scrolls with the content. At 96% width the panel leaves a 2% strip of scrim on each
        // side, and tapping that strip also closes the sheet.
        Column(
            Modifier.fillMaxWidth(0.96f).clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).background(p.panel)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * Section heading shared by the sheets here, in the palette's accent colour so titles stand apart
 * from the chip rows.
 */
@Composable
private fun SheetTitle(text: String) {
    val p = LocalAmni.current
    Text(text, color = p.acc, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

/**
 * Tile layout, app shape, dock, swap and sizes. Picking a layout is reported through [onPick]
 * (the caller closes the picker); the other controls leave it open.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TileLayoutPicker(
    current: TileLayout,
    resolved: TileLayout,
    appShape: AppLauncherShape,
    dockPosition: Int,
    swapMapMedia: Boolean,
    carUiScale: Float,
    fontScale: Float,
    onPick: (TileLayout) -> Unit,
    onSetAppShape: (AppLauncherShape) -> Unit,
    onSetDockPosition: (Int) -> Unit,
    onToggleSwap: () -> Unit,
    onSetCarUiScale: (Float) -> Unit,
    onSetFontScale: (Float) -> Unit,
    onClose: () -> Unit,
    carSurface: Boolean,
) {
    val p = LocalAmni.current
    // The scrim and the DONE chip both get a TileLayoutPickerOnClose built from onClose, so the
    // two ways out go through the same action.
    DashSheet(TileLayoutPickerOnClose(onClose)) {
        // Under AUTO the title also shows what AUTO resolved to. For example, with resolved =
        // BALANCED it ends in BALANCED's label. The chips still compare with current, so AUTO
        // stays the highlighted one.
        SheetTitle(if (current == TileLayout.AUTO) "TILE LAYOUT · AUTO → ${resolved.label}" else "TILE LAYOUT")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Layout chips are small only on the car surface. Every other chip in this sheet
            // except DONE is small on any screen.
            TileLayout.entries.forEach { l -> ChromeChip(l.label, l == current, { onPick(l) }, small = carSurface) }
        }
        SheetTitle("APP SHAPE")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each shape chip reads as its glyph, a space, then its label, and is highlighted when
            // it equals appShape.
            AppLauncherShape.entries.forEach { sh -> ChromeChip("${sh.glyph} ${sh.label}", sh == appShape, AppShapeClickAction(onSetAppShape, sh), small = true) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Any dockPosition other than 1 highlights DOCK SIDE, so a stored value such as 2
            // still shows one chip selected. Tapping a chip writes exactly 0 or 1.
            ChromeChip("DOCK SIDE", dockPosition != 1, { onSetDockPosition(0) }, small = true)
            ChromeChip("DOCK BOTTOM", dockPosition == 1, { onSetDockPosition(1) }, small = true)
            // The swap chip has no value to pick: it hands onToggleSwap straight through, and its
            // highlight follows the swapMapMedia parameter.
            ChromeChip("SWAP MAP ⇄ MEDIA", swapMapMedia, onToggleSwap, small = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // The scale controls come from TileLayoutPickerScaleContent, given both current scales
            // and their setters, and are laid out in this row 5dp apart.
            TileLayoutPickerScaleContent(p, carUiScale, onSetCarUiScale, fontScale, onSetFontScale).Content()
        }
        ChromeChip("DONE", false, TileLayoutPickerOnClose(onClose))
    }
}

/** Choose, order and size the widget rail's widgets. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WidgetPickerSheet(
    widgets: List<DashWidget>,
    widthMode: Int,
    compact: Boolean,
    onSetWidgets: (List<DashWidget>) -> Unit,
    onSetWidthMode: (Int) -> Unit,
    onSetCompact: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val p = LocalAmni.current
    // remember has no key, so this list is seeded once from widgets when the sheet enters
    // composition. After that it changes only through the row actions below, which receive it
    // together with onSetWidgets. A different widgets argument passed while the sheet stays open
    // does not replace it.
    val widgetList = remember { mutableStateOf(widgets) }
    DashSheet(onClose) {
        SheetTitle("WIDGETS")
        // Numbering is 1-based, e.g. the third widget reads "3." before its emoji and label.
        widgetList.value.forEachIndexed { idx, w ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${idx + 1}. ${w.emoji} ${w.label}", color = p.ink, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // The first row gets no ▲ and the last no ▼. A single widget gets neither, only
                // its ✕.
                if (idx > 0) ChromeChip("▲", false, MoveWidgetUp(idx, onSetWidgets, widgetList), small = true)
                if (idx < widgetList.value.lastIndex) ChromeChip("▼", false, MoveWidgetDown(idx, onSetWidgets, widgetList), small = true)
                ChromeChip("✕", false, ToggleWidget(true, w, onSetWidgets, widgetList), small = true)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // This filter reads the same working list as the rows above. So each DashWidget entry
            // shows either as a numbered row or as a + chip, never both, and moves between them as
            // soon as the list changes.
            DashWidget.entries.filter { it !in widgetList.value }.forEach { w ->
                ChromeChip("+ ${w.emoji} ${w.label}", false, ToggleWidget(false, w, onSetWidgets, widgetList), small = true)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The width mode is the chip's index: 0 NARROW, 1 MEDIUM, 2 WIDE. A widthMode of 1
            // highlights MEDIUM, and a value outside 0..2 highlights none.
            listOf("NARROW", "MEDIUM", "WIDE").forEachIndexed { m, lbl -> ChromeChip(lbl, widthMode == m, WidthModeSelection(onSetWidthMode, m), small = true) }
            // Compact state comes from the parameter, not local state, so the chip flips only
            // after the caller passes the new value back in.
            ChromeChip("COMPACT CARDS", compact, { onSetCompact(!compact) }, small = true)
            // RESET receives the working list as well as all three setters, so it can change the
            // rows shown here along with the stored settings.
            ChromeChip("RESET", false, ResetWidgetsToDefaults(onSetWidgets, onSetWidthMode, onSetCompact, widgetList), small = true)
            ChromeChip("DONE", false, onClose, small = true)
        }
    }
}

/** The companion map's look: theme, 3D, heading, overlays and route options. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AmniMapStudioSheet(ctx: Context, prefs: AmniMapPrefs, hostIsLight: Boolean, onClose: () -> Unit) {
    // Each chip passes a transform of the prefs, and set forwards it with ctx and hostIsLight to
    // AmniMapStudio.update. The sheet itself writes nothing.
    fun set(transform: (AmniMapPrefs) -> AmniMapPrefs) = AmniMapStudio.update(ctx, hostIsLight, transform)
    DashSheet(onClose) {
        SheetTitle("AMNI-MAP STUDIO")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Theme modes are compared as lowercase keys against prefs.themeMode and only shown
            // uppercased. For example, "sunset" is highlighted when themeMode is exactly "sunset".
            listOf("follow", "dark", "light", "sunset").forEach { m -> ChromeChip(m.uppercase(), prefs.themeMode == m, { set { it.copy(themeMode = m) } }, small = true) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each toggle flips the field of the prefs the transform receives, not the prefs
            // parameter this sheet was composed with. The highlight, by contrast, reads the
            // parameter.
            ChromeChip("3D", prefs.perspective3d, { set { it.copy(perspective3d = !it.perspective3d) } }, small = true)
            ChromeChip("HEADING UP", prefs.headingUp, { set { it.copy(headingUp = !it.headingUp) } }, small = true)
            ChromeChip("BUILDINGS", prefs.buildings3d, { set { it.copy(buildings3d = !it.buildings3d) } }, small = true)
            ChromeChip("TERRAIN", prefs.terrain, { set { it.copy(terrain = !it.terrain) } }, small = true)
            ChromeChip("TRAFFIC", prefs.traffic, { set { it.copy(traffic = !it.traffic) } }, small = true)
            ChromeChip("AVOID HIGHWAYS", prefs.avoidHighways, { set { it.copy(avoidHighways = !it.avoidHighways) } }, small = true)
            ChromeChip("AVOID TOLLS", prefs.avoidTolls, { set { it.copy(avoidTolls = !it.avoidTolls) } }, small = true)
        }
        ChromeChip("DONE", false, onClose)
    }
}
