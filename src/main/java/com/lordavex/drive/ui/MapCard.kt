/*
 * Draws a pannable map on a Compose canvas. The camera's lat/lon becomes fractional Web-Mercator
 * tile coordinates (cx, cy), and every tile, route point, stop and the current location is drawn
 * at its offset from the canvas centre at 256 px per tile unit. A launched effect fetches the 5×5
 * block of tiles around the centre tile into a remembered bitmap map, and each new entry triggers
 * a redraw. Drags and long presses turn pixels back into lat/lon with the inverse projection.
 * Corner chips and bottom panels read and write the shared camera fields and the local search,
 * saving and progress state; the search dock does a debounced geocoder lookup.
 */
package com.lordavex.drive.ui

import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.map.Geocoder
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.Report
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.TileStore
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * One tile unit of the fractional coordinates equals this many screen pixels, so pixel deltas are
 * divided by it and tile deltas multiplied by it.
 */
private const val TILE_PX = 256f

/** Web-mercator tile coordinates of a point at zoom [z]. */
internal fun tileXY(lat: Double, lon: Double, z: Int): Pair<Double, Double> {
    // There are 2^z tiles along each axis, so at z = 2, n = 4.
    val n = (1 shl z).toDouble()
    val r = Math.toRadians(lat)
    // x is linear in longitude, and y uses the Mercator formula, so it grows southward. Example:
    // lat 0, lon 0, z 1 gives n = 2, x = 180/360·2 = 1.0, and y = (1 − ln(0 + 1)/π)/2·2 = 1.0,
    // which is the middle of the 2×2 grid.
    return ((lon + 180.0) / 360.0 * n) to ((1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * n)
}

/** The point at tile coordinates ([x], [y]) at zoom [z]. */
internal fun tileLatLon(x: Double, y: Double, z: Int): Pair<Double, Double> {
    val n = (1 shl z).toDouble()
    // This is the inverse of tileXY. y = n/2 gives sinh(0) = 0, so latitude 0°, and x = n/2 gives
    // 180 − 180 = longitude 0°.
    return Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / n)))) to (x / n * 360.0 - 180.0)
}

/**
 * The built-in map: tiles around the camera with the route, stops and the car; zoom, follow,
 * layers (basemap, north-up, tilt, save offline), reports, and a search dock over the on-screen
 * keyboard with Go and Add stop, unless [onSearch] is given (the car surface opens the car's search
 * screen instead). A long press adds a stop at that point.
 */
@Composable
internal fun MapCard(
    modifier: Modifier,
    camera: MapCamera,
    tiles: TileStore,
    route: RouteResult?,
    reports: List<Report>,
    stops: SnapshotStateList<RoutePoint>,
    location: Location?,
    routing: Boolean,
    expanded: Boolean,
    netOk: Boolean,
    showLayers: Boolean,
    showReport: Boolean,
    onShowLayers: (Boolean) -> Unit,
    onShowReport: (Boolean) -> Unit,
    reportStore: ReportStore,
    onAddPoint: (Double, Double) -> Unit,
    onGo: (Place) -> Unit,
    onAddStop: (Place) -> Unit,
    onEnd: () -> Unit,
    compact: Boolean,
    zoomControls: (() -> Unit)?,
    onVoice: () -> Unit,
    modal: Boolean = false,
    onClose: (() -> Unit)? = null,
    onToggleExpand: (() -> Unit)? = null,
    onToggleAmniMap: (() -> Unit)? = null,
    onSearch: (() -> Unit)? = null,
) {
    val p = LocalAmni.current
    val scope = rememberCoroutineScope()
    // searchOpen controls the built-in search dock; saving and progress are shared with
    // LayersPanelSave to drive the offline-save chip label.
    val searchOpen = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf("") }
    // Tile cache keyed "basemap/zoom/x/y". It is remembered, so tiles stay loaded across
    // recompositions and camera moves, and panning back does not refetch them.
    val bitmaps = remember { mutableStateMapOf<String, ImageBitmap>() }
    val z = camera.zoom
    // The integer parts pick the tile under the centre, and the fractions give the position inside
    // it.
    val (cx, cy) = tileXY(camera.lat, camera.lon, z)

    // The effect is keyed by the integer centre tile rather than the exact position, so panning
    // within one tile does not restart loading. A change of zoom, basemap or network state
    // restarts it, and that is when earlier failed tiles get retried.
    LaunchedEffect(z, floor(cx).toInt(), floor(cy).toInt(), camera.basemap, netOk) {
        // The 5×5 block reaches two tiles past the centre tile in each direction, which matches
        // the tiles the canvas draws.
        for (dx in -2..2) for (dy in -2..2) {
            val tx = floor(cx).toInt() + dx
            val ty = floor(cy).toInt() + dy
            val key = "${camera.basemap}/$z/$tx/$ty"
            // Cached keys are skipped. A failing or null fetch stores nothing, so that key is
            // tried again on the next restart. Tiles load one after another, and each write
            // redraws the canvas.
            if (key !in bitmaps) runCatching { tiles.tile(camera.basemap, z, tx, ty) }.getOrNull()?.let { bitmaps[key] = it.asImageBitmap() }
        }
    }

    Box(modifier.clip(RoundedCornerShape(14.dp)).background(p.panel2).testTag("map-card")) {
        Canvas(
            Modifier.fillMaxSize()
                .pointerInput(z) {
                    detectDragGestures { c, d ->
                        c.consume()
                        // Dragging turns off follow mode so the location does not pull the camera
                        // back.
                        camera.follow = false
                        val (x, y) = tileXY(camera.lat, camera.lon, z)
                        // The centre moves opposite to the finger. Dragging 128 px right from tile
                        // x 10.5 gives x 10.0, which is west.
                        val (lat, lon) = tileLatLon(x - d.x / TILE_PX, y - d.y / TILE_PX, z)
                        camera.lat = lat; camera.lon = lon
                    }
                }
                .pointerInput(z, camera.lat, camera.lon) {
                    detectTapGestures(onLongPress = { o ->
                        val (lat, lon) = tileLatLon(cx + (o.x - size.width / 2f) / TILE_PX, cy + (o.y - size.height / 2f) / TILE_PX, z)
                        onAddPoint(lat, lon)
                    })
                },
        ) {
            val centre = Offset(size.width / 2f, size.height / 2f)
            // Projects a point to canvas pixels relative to the camera centre, using the same
            // scale as the tiles, so overlays line up with the imagery.
            fun toScreen(lat: Double, lon: Double): Offset {
                val (x, y) = tileXY(lat, lon, z)
                return Offset(centre.x + ((x - cx) * TILE_PX).toFloat(), centre.y + ((y - cy) * TILE_PX).toFloat())
            }
            for (dx in -2..2) for (dy in -2..2) {
                val tx = floor(cx).toInt() + dx
                val ty = floor(cy).toInt() + dy
                // Tiles not yet loaded are skipped, and the panel background shows through.
                val img = bitmaps["${camera.basemap}/$z/$tx/$ty"] ?: continue
                // A tile's top-left corner sits at its integer coordinates. With cx = 10.25, tile
                // 10 starts 64 px left of the centre.
                val o = Offset(centre.x + ((tx - cx) * TILE_PX).toFloat(), centre.y + ((ty - cy) * TILE_PX).toFloat())
                drawImage(img, dstOffset = IntOffset(o.x.toInt(), o.y.toInt()), dstSize = IntSize(TILE_PX.toInt(), TILE_PX.toInt()))
            }
            // A route needs at least two points to form a line.
            route?.points?.takeIf { it.size > 1 }?.let { pts ->
                val path = Path()
                pts.forEachIndexed { i, pt -> val s = toScreen(pt.lat, pt.lon); if (i == 0) path.moveTo(s.x, s.y) else path.lineTo(s.x, s.y) }
                drawPath(path, p.acc, style = Stroke(width = 6f))
            }
            // Draw order puts tiles first, then the route, then stops, with the location on top.
            // The location is an accent disc with a background-coloured centre, which reads as a
            // ring.
            stops.forEach { s -> drawCircle(p.gold, 9f, toScreen(s.lat, s.lon)) }
            location?.let { drawCircle(p.acc, 11f, toScreen(it.latitude, it.longitude)); drawCircle(p.bg, 5f, toScreen(it.latitude, it.longitude)) }
        }

        Column(Modifier.align(Alignment.TopEnd).padding(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.End) {
            // Each zoom chip builds its action and runs it at once, then tells the optional
            // zoomControls callback.
            ChromeChip("+", false, { MapCardZoomIn(camera)(); zoomControls?.invoke() }, small = true)
            ChromeChip("−", false, { MapCardZoomOut(camera)(); zoomControls?.invoke() }, small = true)
            ChromeChip("◎", camera.follow, MapCardFollow(camera), small = true)
            // Besides the layers flag, the layers toggle is also given the report callback and the
            // search state.
            ChromeChip("LAYERS", showLayers, MapCardLayersToggle(onShowLayers, showLayers, onShowReport, searchOpen), small = true)
            // Opening or closing the report panel always hides the layers panel, which uses the
            // same bottom-start corner.
            ChromeChip("⚠", showReport, { onShowReport(!showReport); onShowLayers(false) }, small = true)
            if (onToggleExpand != null) ChromeChip(if (expanded) "⤡" else "⤢", expanded, MapCardExpand(onToggleExpand), small = true)
            if (onToggleAmniMap != null) ChromeChip("AMNI", false, onToggleAmniMap, small = true)
            if (modal && onClose != null) ChromeChip("✕", false, MapCardSearchCloseInvoke(onClose, searchOpen), small = true)
        }
        Row(Modifier.align(Alignment.TopStart).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // When onSearch is supplied it replaces the built-in toggle, so the dock at the bottom
            // is not opened from here, and the chip stays unhighlighted.
            ChromeChip("🔎 SEARCH", searchOpen.value, onSearch ?: MapCardSearchToggle(onShowLayers, onShowReport, searchOpen), small = true)
            if (stops.isNotEmpty()) ChromeChip("END", false, onEnd, small = true)
            if (routing) Text("ROUTING…", color = p.acc, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            if (!netOk) Text("OFFLINE", color = p.err, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            if (reports.isNotEmpty() && !compact) Text("⚠ ${reports.size}", color = p.gold, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }

        if (showLayers) Column(
            Modifier.align(Alignment.BottomStart).padding(6.dp).clip(RoundedCornerShape(12.dp)).background(p.panel).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Basemap indices 0, 1 and 2 are part of the tile cache key. Switching restarts
                // loading and keeps the other basemaps' tiles cached.
                ChromeChip("DARK", camera.basemap == 0, SetDarkBasemap(camera), small = true)
                ChromeChip("LIGHT", camera.basemap == 1, SetLightBasemap(camera), small = true)
                ChromeChip("SAT", camera.basemap == 2, SetSatelliteBasemap(camera), small = true)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                ChromeChip("NORTH UP", camera.northUp, { SetNorthUp(camera)(camera.northUp) }, small = true)
                ChromeChip("TILT", camera.tilt, { SetTilt(camera)(!camera.tilt) }, small = true)
                // While saving, the label shows "SAVING" plus the progress text. Afterwards any
                // leftover progress text stays until it is cleared, and otherwise the chip reads
                // "SAVE OFFLINE".
                ChromeChip(if (saving.value) "SAVING ${progress.value}" else if (progress.value.isNotEmpty()) progress.value else "SAVE OFFLINE", saving.value,
                    LayersPanelSave(scope, saving, progress, tiles, camera), small = true)
            }
        }

        if (showReport) Row(
            Modifier.align(Alignment.BottomStart).padding(6.dp).clip(RoundedCornerShape(12.dp)).background(p.panel).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            listOf("POLICE" to "🚓", "HAZARD" to "⚠️", "CRASH" to "💥", "TRAFFIC" to "🚗").forEach { (type, emoji) ->
                ChromeChip("$emoji $type", false, {
                    // The report is placed at the GPS fix when there is one, and at the map centre
                    // otherwise.
                    val at = location?.let { it.latitude to it.longitude } ?: (camera.lat to camera.lon)
                    reportStore.add(type, emoji, at.first, at.second)
                    MapCardReportHide(onShowReport)()
                }, small = true)
            }
        }

        // The Go and add-stop wrappers receive searchOpen, as does the close handler; the voice
        // key gets a combined close-and-voice action.
        if (searchOpen.value) MapSearchDock(Modifier.align(Alignment.BottomCenter), compact, stops.isNotEmpty(), camera, location,
            MapCardPlaceGo(onGo, searchOpen), MapCardPlaceAddStop(onAddStop, searchOpen), KeyboardCloseAndVoice(MapCardSearchClose(searchOpen), onVoice), MapCardSearchClose(searchOpen))
    }
}

/** Place search over the on-screen keyboard: results with Go and +Stop; Enter goes to the first result. */
@Composable
private fun MapSearchDock(
    modifier: Modifier, dense: Boolean, hasStops: Boolean, camera: MapCamera, location: Location?,
    onGo: (Place) -> Unit, onAddStop: (Place) -> Unit, onVoice: () -> Unit, onClose: () -> Unit,
) {
    val p = LocalAmni.current
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<Place>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    // Keyed by the query, so each keystroke cancels the running effect, including its 350 ms
    // delay. Typing "pa" then "par" within 350 ms searches only "par".
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // Queries shorter than two characters after trimming clear the results without a lookup.
        if (q.length < 2) { results.value = emptyList(); return@LaunchedEffect }
        delay(350)
        searching.value = true
        // The search is biased toward the GPS fix, or the camera centre without one. Any failure
        // yields an empty list.
        results.value = runCatching { Geocoder.search(q, location?.latitude ?: camera.lat, location?.longitude ?: camera.lon) }.getOrDefault(emptyList())
        searching.value = false
    }
    Column(modifier.fillMaxWidth().background(p.panel.copy(alpha = 0.97f)).padding(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        ResultsPane(Modifier.fillMaxWidth(), dense, false, p, query.value, searching.value, results.value, onGo, hasStops, onAddStop)
        CarTouchKeyboard(
            query.value, null,
            { t -> query.value = (query.value + t).take(80) },
            { query.value = query.value.dropLast(1) },
            KeyboardGoFirstResult(results, onGo),
            onVoice = onVoice,
            onClose = onClose,
            placeholder = "Search place or address…",
            enterLabel = "GO ↵",
            onClear = { query.value = "" },
            isMapMode = true,
        )
    }
}
