/*
 * Arranges the home page's map, media and widget tiles and decides what each tile shows. HomeTiles
 * first builds three composable slots (map, media and widget rail) that share one gap padding. A
 * layout switch then places them: an expanded tile fills the page, group 0 and 1 layouts go to
 * BespokeLayoutHost, and the other layouts use a split, a column stack or the three-way box. The
 * divider ratios live in local state seeded from the stored ratios, so a drag moves the split
 * immediately, and the result goes out through onSetMapSplitRatio and onSetWidgetRatio. The media
 * slot chooses one of five tiles from the car-surface flag, the chosen app, the standIn choice
 * stored for that app's package and whether the car-app link is ready.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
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
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.RealApps
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.Report
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.NativeMediaAppTile
import com.lordavex.drive.weather.WeatherNow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The HOME page: map, media and widget rail laid out by [layout], with draggable dividers, a tile
 * that can be expanded to the whole page ("MAP", "MEDIA", "WIDGETS") and a widget rail that can be
 * edited in place.
 */
@Composable
internal fun HomeTiles(
    layout: TileLayout, pad: Dp, gap: Dp, widgetW: Dp, compact: Boolean, widgetCompact: Boolean, surface: Boolean,
    gridBottom: Dp,
    mediaFlash: Boolean, mediaHint: String?,
    surfaceDisplayId: Int?,
    amniMapActive: Boolean,
    showAmniMapOption: Boolean, onToggleAmniMap: () -> Unit,
    onOpenAmniMapStudio: () -> Unit,
    embeddedMediaApp: AppEntry?, embeddedWebApp: WebAppEntry?,
    onOpenWebFallback: (WebAppEntry) -> Unit,
    onMediaModeChanged: () -> Unit,
    widgets: List<DashWidget>, onSetWidgets: (List<DashWidget>) -> Unit, onOpenWidgetPicker: () -> Unit, onToggleDrivingGate: () -> Unit, allApps: List<AppEntry>,
    onOpenApp: (AppEntry) -> Unit,
    onOpenPage: () -> Unit,
    expandedTile: String?,
    onToggleExpand: (String) -> Unit,
    mapSplitRatio: Float, widgetRatio: Float,
    swapMapMedia: Boolean, onSetMapSplitRatio: (Float) -> Unit,
    onSetWidgetRatio: (Float) -> Unit, onSetSwapMapMedia: () -> Unit,
    camera: MapCamera, tiles: TileStore, route: RouteResult?, reports: List<Report>,
    stops: SnapshotStateList<RoutePoint>, location: Location?, routing: Boolean, netOk: Boolean,
    showLayers: Boolean, showReport: Boolean,
    onShowLayers: (Boolean) -> Unit,
    onShowReport: (Boolean) -> Unit,
    reportStore: ReportStore, onAddPoint: (Double, Double) -> Unit, onGo: (Place) -> Unit, onAddStop: (Place) -> Unit,
    onEnd: () -> Unit, weather: WeatherNow?, speedMph: Int, cfg: DriveConfig,
    mediaApps: List<AppEntry>,
    onOpenMediaPicker: () -> Unit,
    onMediaLongPress: (() -> Unit)?,
    onVoice: () -> Unit,
    onOpenOrbKb: () -> Unit,
    carUiScale: Float,
    fontScale: Float,
) {
    // The palette is used here only by the MAP_FOCUS split.
    val p = LocalAmni.current
    val dens = LocalDensity.current
    // Keyed on the stored ratio: a drag changes the live value and the tiles move with it, and a
    // new stored ratio recreates the state from that ratio, dropping any live value that was not
    // committed.
    val liveMapRatio = remember(mapSplitRatio) { mutableStateOf(mapSplitRatio) }
    // The widget rail's width ratio follows the same scheme, keyed on the stored widget ratio.
    val liveWidgetRatio = remember(widgetRatio) { mutableStateOf(widgetRatio) }
    // Passed only to the MAP_FOCUS split and the three-way box: 4 dp on the car surface and none
    // elsewhere.
    val carTopPad = if (surface) 4.dp else 0.dp

    // The map ignores its Boolean and decides expansion from expandedTile == "MAP". Every tile
    // gets half the gap as padding on all sides, so two neighbouring tiles end up one full gap
    // apart.
    val map: @Composable (Modifier, Boolean) -> Unit = { m, _ ->
        Box(m.padding(gap / 2).clip(RoundedCornerShape(14.dp)).testTag("tile-map")) {
            // amniMapActive swaps the built-in MapCard for the AmniMap embed. The MapCard offers
            // the toggle onto AmniMap only when showAmniMapOption is set, and a search action only
            // on the car surface.
            if (amniMapActive) {
                AmniMapEmbedTile(
                    modifier = Modifier.fillMaxSize(), compactOrb = true, isExpanded = expandedTile == "MAP", carUiScale = carUiScale,
                    onToggleExpand = HomeTilesMapTile(showAmniMapOption, surface, amniMapActive, onOpenOrbKb, onToggleExpand),
                    onOpenStudio = onOpenAmniMapStudio, onSwitchBuiltIn = HomeTilesToggleAmniMap(onToggleAmniMap),
                )
            } else {
                MapCard(
                    Modifier.fillMaxSize(), camera, tiles, route, reports, stops, location, routing, expandedTile == "MAP", netOk,
                    showLayers, showReport, onShowLayers, onShowReport, reportStore,
                    onAddPoint = onAddPoint, onGo = onGo, onAddStop = onAddStop, onEnd = onEnd, compact = compact, zoomControls = null,
                    onVoice = onVoice, onToggleExpand = ToggleMapTileExpand(onToggleExpand),
                    onToggleAmniMap = if (showAmniMapOption) HomeTilesToggleAmniMap(onToggleAmniMap) else null,
                    onSearch = if (surface) OpenHostSearchOnClick else null,
                )
            }
        }
    }
    // On the car surface a native app chosen for the media box runs inside the tile, and a web app
    // does on any screen; closing it returns to the now-playing card. Until the direct car-app link
    // is ready it is probed again.
    val directReady = CarApps.ready.collectAsState()
    val ctx = LocalContext.current
    // Restarts whenever the surface flag or the chosen app changes, cancelling the previous run.
    // The work itself comes from ProbeCarAppsUntilReady and runs in this effect's coroutine scope.
    LaunchedEffect(surface, embeddedMediaApp) { ProbeCarAppsUntilReady(surface, embeddedMediaApp, directReady)(this) }
    // A real app that needs the car-app engine, while the engine is off, offers the engine or a
    // stand-in: media controls (the app's own now-playing and library) or the phone's mirror (kept
    // per package), or its web version, which opens as the media box's web app.
    val standIn = remember { mutableStateMapOf<String, String>() }
    // Asked of the package manager once per app and engine state, not on every recomposition.
    val needsEngine = remember(embeddedMediaApp, directReady.value) {
        // With no app chosen this is false, because the && stops before RealApps is asked.
        embeddedMediaApp != null && RealApps.mode(ctx, embeddedMediaApp.packageName) == RealApps.Mode.NEEDS_ENGINE
    }
    // Branches are tried in order, so the car-surface native cases win over a web app, and
    // MediaCard is the fallback. choice is the standIn entry for the chosen app's package, or null
    // when none has been picked. Only MediaCard uses the dense flag.
    val media: @Composable (Modifier, Boolean) -> Unit = { m, dense ->
        val choice = embeddedMediaApp?.let { standIn[it.packageName] }
        when {
            // The engine prompt shows only while no choice is stored, the direct link is not ready
            // and the app needs the engine. Once the link becomes ready, the next branch takes
            // over with no choice made.
            surface && embeddedMediaApp != null && choice == null && !directReady.value && needsEngine -> {
                // Looked up once, so hasWeb and the "WEB" choice rely on the same match.
                val web = WebAppEntry.matchPackage(embeddedMediaApp.packageName)
                // Choosing "WEB" when a web match exists hands that entry up. Any other choice,
                // including "WEB" with no match, goes to SetMediaStandIn; once standIn holds a
                // value for the package, this branch no longer matches.
                RealAppNeedsEngineTile(
                    embeddedMediaApp, m.padding(gap / 2), hasWeb = web != null, hasControls = MediaBrowserHub.isAudioApp(ctx, embeddedMediaApp.packageName),
                    onChoose = { if (it == "WEB" && web != null) onOpenWebFallback(web) else SetMediaStandIn(standIn, embeddedMediaApp)(it) },
                    onChangeApp = onOpenMediaPicker, onClose = onMediaModeChanged,
                )
            }
            // Reached when no choice is stored (because the link is ready or the engine is not
            // needed), or when the choice is anything other than CONTROLS. Mirroring is allowed
            // only for the "MIRROR" choice.
            surface && embeddedMediaApp != null && choice != "CONTROLS" -> EmbeddedAppMediaTile(
                embeddedMediaApp, m.padding(gap / 2), isExpanded = expandedTile == "MEDIA", onToggleExpand = ToggleMediaTileExpand(onToggleExpand),
                allowMirror = choice == "MIRROR",
                onChangeApp = onOpenMediaPicker, onCloseToControls = onMediaModeChanged,
            )
            // The CONTROLS choice shows the app's media controls; a web fallback is offered only
            // when WebAppEntry matches the package.
            surface && embeddedMediaApp != null && choice == "CONTROLS" -> NativeMediaAppTile(
                embeddedMediaApp, m.padding(gap / 2), isExpanded = expandedTile == "MEDIA", onToggleExpand = ToggleMediaTileExpand(onToggleExpand),
                onOpenWebFallback = WebAppEntry.matchPackage(embeddedMediaApp.packageName)?.let { OpenMediaWebFallback(onOpenWebFallback, it) },
                onChangeApp = onOpenMediaPicker, onCloseToControls = onMediaModeChanged,
            )
            // Off the car surface this is reached whenever a web app is chosen. On the surface it
            // is reached only when no native app is chosen, because the two branches above cover
            // every choice for a native app.
            embeddedWebApp != null -> EmbeddedWebMediaTile(
                embeddedWebApp, m.padding(gap / 2), isExpanded = expandedTile == "MEDIA", fontScale = fontScale,
                onToggleExpand = ToggleMediaTileExpand(onToggleExpand), onChangeApp = onOpenMediaPicker, onCloseToControls = onMediaModeChanged,
            )
            else -> MediaCard(
                m.padding(gap / 2), embeddedMediaApp, embeddedWebApp, mediaHint, mediaFlash, dense,
                onOpenPicker = onOpenMediaPicker, onToggleExpand = ToggleMediaTileExpand(onToggleExpand),
                onLongPress = onMediaLongPress,
            )
        }
    }
    // Unlike map and media, the rail takes only a Modifier, and its density comes from
    // widgetCompact rather than compact.
    val widgetRail: @Composable (Modifier) -> Unit = { m ->
        WidgetRail(m.padding(gap / 2), widgets, onSetWidgets, widgetCompact, weather, speedMph, route, onOpenWidgetPicker, onToggleExpand, onOpenMediaPicker, allApps, onOpenApp)
    }

    // gridBottom keeps extra space clear below the tiles, on top of the outer padding.
    BoxWithConstraints(Modifier.fillMaxSize().padding(pad).padding(bottom = gridBottom)) {
        // Order matters: an expanded tile overrides every layout. For example, expandedTile
        // "MEDIA" draws only the media tile at full size with dense false, whatever the layout.
        when {
            expandedTile == "MAP" -> map(Modifier.fillMaxSize(), false)
            expandedTile == "MEDIA" -> media(Modifier.fillMaxSize(), false)
            expandedTile == "WIDGETS" -> widgetRail(Modifier.fillMaxSize())
            // MAP_ONLY shows the map alone; it is matched before the group test, so its group
            // number does not matter.
            layout == TileLayout.MAP_ONLY -> map(Modifier.fillMaxSize(), false)
            // Groups 0 and 1 are the cockpit compositions, laid out by their own host.
            layout.group < 2 -> BespokeLayoutHost(
                layout = layout, pad = 0.dp, gap = gap, dense = compact, swapMapMedia = swapMapMedia, location = location,
                speedMph = speedMph, route = route, weather = weather, cfg = cfg, hasAmniMap = showAmniMapOption,
                useAmniMap = amniMapActive, carSurface = surface, embeddedMediaApp = embeddedMediaApp, embeddedWebApp = embeddedWebApp,
                mediaHint = mediaHint, allApps = allApps, onQuickLaunch = onOpenApp, onOpenAllApps = onOpenPage,
                onOpenOrbSearch = onOpenOrbKb, onVoice = onVoice, onOpenMapStudio = onOpenAmniMapStudio, onToggleAmniMap = onToggleAmniMap,
                onOpenMediaPicker = onOpenMediaPicker, onClearMediaApp = onMediaModeChanged, onToggleExpand = onToggleExpand,
                map = map, media = media, widgets = widgetRail,
            )
            // Map and media only, with the live map ratio; the widget rail is not passed in.
            layout == TileLayout.SPLIT_50 -> HomeTilesBoxContent(dens, liveMapRatio, swapMapMedia, map, onSetMapSplitRatio, media, compact)
            // Also map and media only; this variant also receives the palette, weather, speed and
            // route, but no swap flag.
            layout == TileLayout.MAP_FOCUS -> SplitLayoutContent(dens, liveMapRatio, map, onSetMapSplitRatio, carTopPad, gap, compact, media, p, weather, speedMph, route)
            layout == TileLayout.STACKED || layout == TileLayout.MEDIA_FOCUS -> Column(Modifier.fillMaxSize()) {
                // STACKED puts the map first and MEDIA_FOCUS puts media first, and swapMapMedia
                // flips either. For example, MEDIA_FOCUS with the swap on gives (false != true) =
                // true, so the map goes on top.
                val mapFirst = (layout == TileLayout.STACKED) != swapMapMedia
                // STACKED gives the map 60% of the height and MEDIA_FOCUS gives it 40%; media
                // always gets the rest.
                val mapWeight = if (layout == TileLayout.STACKED) 0.6f else 0.4f
                // Weights follow the tile, not its position, so the map keeps its share when it
                // moves to the bottom.
                if (mapFirst) map(Modifier.weight(mapWeight).fillMaxWidth(), false) else media(Modifier.weight(1f - mapWeight).fillMaxWidth(), compact)
                if (mapFirst) media(Modifier.weight(1f - mapWeight).fillMaxWidth(), compact) else map(Modifier.weight(mapWeight).fillMaxWidth(), false)
            }
            else -> HomeTilesBoxContent(dens, widgetW, liveWidgetRatio, liveMapRatio, swapMapMedia, map, onSetMapSplitRatio, media, compact, onSetWidgetRatio, widgetRail, carTopPad)(this)
        }
    }
}
