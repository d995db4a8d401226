/*
 * Supplies the building blocks of the home tiles: the editable widget rail, its card shell, three
 * widget cards and the split divider. WidgetRail keeps its edit flag locally and never changes the
 * list itself; reordering and removal hand a new list to onSetWidgets. DraggableDivider reports
 * drag fractions while the pointer moves, commits on release or cancel, and resets on a double
 * tap, leaving the ratio math to its caller. The functions at the end simply get and set the live
 * ratio states.
 */
package com.lordavex.drive.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.Report
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.weather.WeatherNow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** The widget rail: each chosen widget as a card; in edit mode cards can be dragged to reorder or removed. */
@Composable
internal fun WidgetRail(
    modifier: Modifier, widgets: List<DashWidget>, onSetWidgets: (List<DashWidget>) -> Unit, compact: Boolean,
    weather: WeatherNow?, speedMph: Int, route: RouteResult?, onOpenWidgetPicker: () -> Unit, onToggleExpand: (String) -> Unit,
    onOpenMediaPicker: () -> Unit, allApps: List<AppEntry>, onOpenApp: (AppEntry) -> Unit,
) {
    val p = LocalAmni.current
    // Edit mode lives only in this composition: it starts off each time the rail enters the
    // composition and is lost when it leaves.
    val editingWidgets = remember { mutableStateOf(false) }
    // The whole rail scrolls vertically, so a list longer than the tile stays reachable.
    Column(modifier.testTag("tile-widgets").verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // One chip reads EDIT or DONE and shows as selected while editing.
            ChromeChip(if (editingWidgets.value) "DONE" else "EDIT", editingWidgets.value, ToggleWidgetEditing(editingWidgets), small = true)
            ChromeChip("✚", false, OnEditWidgets(onOpenWidgetPicker), small = true)
            ChromeChip("⤢", false, ToggleWidgetsTileExpand(onToggleExpand), small = true)
        }
        widgets.forEachIndexed { idx, w ->
            val dragAccumY = remember(w) { mutableStateOf(0f) }
            // Outside edit mode a card has no gesture at all. The pointerInput keys restart the
            // gesture whenever the card's index or the list changes, so a handler always works on
            // the current position.
            val card = if (editingWidgets.value) Modifier.pointerInput(idx, widgets) { WidgetReorderGesture(dragAccumY, idx, widgets, onSetWidgets)(this) } else Modifier
            Box(card) {
                when (w) {
                    DashWidget.WEATHER -> WeatherCard(weather, compact)
                    DashWidget.TRIP -> TripCard(speedMph, route, compact)
                    DashWidget.CLOCK -> WidgetCard(compact) {
                        // First waits for the next whole minute, then ticks once a minute. At
                        // 12:00:42.500, for example, the remainder is 42,500 ms, so the delay is
                        // 17,500 ms. The loop ends when the card leaves the composition.
                        val now = produceState(Date()) { while (true) { delay(60_000L - System.currentTimeMillis() % 60_000L); value = Date() } }
                        // Formatted with US conventions whatever the device locale, for example
                        // "3:07 PM".
                        Text(SimpleDateFormat("h:mm a", Locale.US).format(now.value), color = p.ink, fontSize = if (compact) 16.sp else 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                    DashWidget.MEDIA_MINI -> QuickMediaCard(compact, onOpenMediaPicker)
                    DashWidget.SHORTCUTS -> WidgetCard(compact) {
                        // Only the first three apps are offered, in list order; a shorter list
                        // gives fewer chips.
                        allApps.take(3).forEach { a -> ChromeChip(a.label, false, { onOpenApp(a) }, small = true) }
                    }
                    else -> WidgetCard(compact) { Text("${w.emoji} ${w.label}", color = p.soft, fontSize = 11.sp) }
                }
                // Drawn after the card inside the same Box, so the remove chip sits on top of it
                // at the top-right corner.
                if (editingWidgets.value) ChromeChip("✕", false, RemoveWidget(onSetWidgets, widgets, w), Modifier.align(Alignment.TopEnd), small = true)
            }
        }
    }
}

/**
 * Shared shell for every rail card: full width, a rounded 12 dp panel at 94% opacity with a
 * hairline border. compact reduces the padding from 10 dp to 7 dp.
 */
@Composable
internal fun WidgetCard(compact: Boolean, content: @Composable () -> Unit) {
    val p = LocalAmni.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.panel.copy(alpha = 0.94f)).border(1.dp, p.hairline, RoundedCornerShape(12.dp))
            .padding(if (compact) 7.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

/** Temperature and conditions; "--°" without weather. */
@Composable
internal fun WeatherCard(weather: WeatherNow?, dense: Boolean) {
    val p = LocalAmni.current
    WidgetCard(dense) {
        // Without weather only "--°" shows; the dense form also drops the conditions and wind
        // line.
        Text(if (weather != null) "${weather.emoji} ${weather.tempF}°" else "--°", color = p.ink, fontSize = if (dense) 16.sp else 22.sp, fontWeight = FontWeight.Bold)
        if (weather != null && !dense) Text("${weather.label} · wind ${weather.windMph} mph", color = p.soft, fontSize = 11.sp)
    }
}

/** Speed, and the route's remaining distance and time when one runs. */
@Composable
internal fun TripCard(speedMph: Int, route: RouteResult?, dense: Boolean) {
    val p = LocalAmni.current
    WidgetCard(dense) {
        Text("$speedMph MPH", color = p.acc, fontSize = if (dense) 16.sp else 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // distanceM / 1609.344 converts metres to miles, and durationS / 60 is truncated to whole
        // minutes. For example, 12,000 m and 1,000 s show as "7.5 mi · 16 min".
        if (route != null) Text("%.1f mi · %d min".format(route.distanceM / 1609.344, (route.durationS / 60).toInt()), color = p.soft, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * The split divider: a horizontal drag reports the moved fraction of [totalPx], releasing commits,
 * a double tap resets.
 */
@Composable
internal fun DraggableDivider(totalPx: Float, onDragFraction: (Float) -> Unit, onCommit: () -> Unit, onReset: () -> Unit) {
    val p = LocalAmni.current
    // Affects only the grip's look: wider and in the accent colour while a drag is active.
    val dragging = remember { mutableStateOf(false) }
    // The gesture restarts only when totalPx changes; rememberUpdatedState lets it still call the
    // newest callbacks passed in.
    val drag = rememberUpdatedState(onDragFraction)
    val commit = rememberUpdatedState(onCommit)
    val reset = rememberUpdatedState(onReset)
    Box(
        Modifier.width(14.dp).fillMaxHeight().testTag("divider")
            .pointerInput(totalPx) {
                // Cancel commits just as release does, so an interrupted drag keeps the ratio it
                // reached instead of snapping back.
                detectHorizontalDragGestures(
                    onDragStart = DividerDragStart(dragging),
                    onDragEnd = DividerDragEnd({ commit.value() }, dragging),
                    onDragCancel = DividerDragCancel({ commit.value() }, dragging),
                    onHorizontalDrag = DividerDragChange(totalPx) { drag.value(it) },
                )
            }
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = DividerDoubleTapReset { reset.value() }) },
        contentAlignment = Alignment.Center,
    ) {
        // The visible grip is 30% of the divider's height; the surrounding 14 dp box is the touch
        // area.
        Box(Modifier.width(if (dragging.value) 4.dp else 2.dp).fillMaxHeight(0.3f).clip(RoundedCornerShape(2.dp)).background(if (dragging.value) p.acc else p.hairline))
    }
}

/**
 * Plain get and set on the live ratio state; no clamping happens here.
 */
internal fun readMapRatio(live: MutableState<Float>): Float = live.value
internal fun writeMapRatio(live: MutableState<Float>, v: Float) { live.value = v }
internal fun readWidgetRatio(live: MutableState<Float>): Float = live.value
internal fun writeWidgetRatio(live: MutableState<Float>, v: Float) { live.value = v }
