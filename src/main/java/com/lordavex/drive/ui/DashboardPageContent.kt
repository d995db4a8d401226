/*
 * Picks and renders the body of one dashboard page: HOME shows the tile grid, APPS the app drawer,
 * NAV a full-size map, and any other page renders nothing. The caller owns every piece of state.
 * Each holder's value is read here during composition and handed down as a plain value, while the
 * lambdas built here write back into the same holders. A change made by a child therefore lands in
 * the caller's state and recomposes this function. Being an extension on AnimatedContentScope, it
 * can only be called from inside that animated page content.
 */
package com.lordavex.drive.ui

import android.location.Location
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.Report
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.weather.WeatherNow

/** Content of the dashboard page currently shown by the page AnimatedContent. */
@Composable
internal fun AnimatedContentScope.DashboardPageContent(
    pg: DrivePage,
    apps: List<AppEntry>,
    cfg: DriveConfig,
    driveState: DriveState,
    passenger: Boolean,
    theme: UiTheme,
    contentW: Dp,
    dense: Boolean,
    layout: TileLayout,
    onSetAppShape: (AppLauncherShape) -> Unit,
    openInMediaBox: (AppEntry) -> Unit,
    pad: Dp,
    gap: Dp,
    widgetW: Dp,
    micro: Boolean,
    carSurface: Boolean,
    surfaceDisplayId: Int?,
    hasAmniMap: Boolean,
    useAmniMap: MutableState<Boolean>,
    openWebInMediaBox: (WebAppEntry) -> Unit,
    onSetWidgets: (List<DashWidget>) -> Unit,
    onToggleGate: () -> Unit,
    onSetMapSplitRatio: (Float) -> Unit,
    onSetWidgetRatio: (Float) -> Unit,
    camera: MapCamera,
    tiles: TileStore,
    stops: SnapshotStateList<RoutePoint>,
    location: Location?,
    reportStore: ReportStore,
    addPoint: (Double, Double) -> Unit,
    onGo: (Place) -> Unit,
    onAddStop: (Place) -> Unit,
    onEnd: () -> Unit,
    weather: WeatherNow?,
    speedMph: Int,
    mediaAppsList: List<AppEntry>,
    onVoice: () -> Unit,
    page: MutableState<DrivePage>,
    mapStudioOpen: MutableState<Boolean>,
    route: MutableState<RouteResult?>,
    reports: State<List<Report>>,
    routing: MutableState<Boolean>,
    netOk: State<Boolean>,
    showLayers: MutableState<Boolean>,
    showReport: MutableState<Boolean>,
    mediaFlash: MutableState<Boolean>,
    mediaHint: MutableState<String?>,
    embeddedMediaApp: MutableState<AppEntry?>,
    embeddedWebApp: MutableState<WebAppEntry?>,
    autoRegisteredMedia: MutableState<Boolean>,
    widgetPicker: MutableState<Boolean>,
    expandedTile: MutableState<String?>,
    onSetSwapMapMedia: (Boolean) -> Unit,
    mediaPicker: MutableState<Boolean>,
    orbKbOpen: MutableState<Boolean>,
) {
    // Branching on the pg parameter rather than page.value means each rendered copy follows the
    // page it was given, even after page.value has changed.
    when (pg) {
        // Compact mode applies when either dense or micro is set. amniMapActive needs both the
        // user's choice and hasAmniMap, so a saved true choice stays inactive when the map is
        // absent. onToggleExpand collapses on a repeat tap and switches on a new key: with "map"
        // expanded, tapping "map" gives null and tapping "media" gives "media". A media mode
        // change clears both embedded apps and the auto-registered flag, so no previously embedded
        // app survives it. The swap callback passes the negation of the current theme value, so
        // each call flips it.
        DrivePage.HOME -> HomeTiles(
            layout = layout, pad = pad, gap = gap, widgetW = widgetW, compact = dense || micro, widgetCompact = theme.widgetCompact, surface = carSurface,
            gridBottom = 0.dp,
            mediaFlash = mediaFlash.value, mediaHint = mediaHint.value,
            surfaceDisplayId = surfaceDisplayId,
            amniMapActive = useAmniMap.value && hasAmniMap,
            showAmniMapOption = hasAmniMap, onToggleAmniMap = { useAmniMap.value = !useAmniMap.value },
            onOpenAmniMapStudio = { mapStudioOpen.value = !mapStudioOpen.value },
            embeddedMediaApp = embeddedMediaApp.value, embeddedWebApp = embeddedWebApp.value,
            onOpenWebFallback = openWebInMediaBox,
            onMediaModeChanged = {
                autoRegisteredMedia.value = false
                embeddedMediaApp.value = null
                embeddedWebApp.value = null
            },
            widgets = theme.widgets, onSetWidgets = onSetWidgets, onOpenWidgetPicker = { widgetPicker.value = true }, onToggleDrivingGate = onToggleGate, allApps = apps,
            onOpenApp = openInMediaBox,
            onOpenPage = { page.value = DrivePage.APPS },
            expandedTile = expandedTile.value,
            onToggleExpand = { k -> expandedTile.value = if (expandedTile.value == k) null else k },
            mapSplitRatio = theme.mapSplitRatio, widgetRatio = theme.widgetRatio,
            swapMapMedia = theme.swapMapMedia, onSetMapSplitRatio = onSetMapSplitRatio,
            onSetWidgetRatio = onSetWidgetRatio, onSetSwapMapMedia = { onSetSwapMapMedia(!theme.swapMapMedia) },
            camera = camera, tiles = tiles, route = route.value, reports = reports.value,
            stops = stops, location = location, routing = routing.value, netOk = netOk.value,
            showLayers = showLayers.value, showReport = showReport.value,
            onShowLayers = ShowLayersHandler(showLayers),
            onShowReport = SetShowReportAction(showReport),
            reportStore = reportStore, onAddPoint = addPoint, onGo = onGo, onAddStop = onAddStop,
            onEnd = onEnd, weather = weather, speedMph = speedMph, cfg = cfg,
            mediaApps = mediaAppsList,
            onOpenMediaPicker = { mediaPicker.value = true },
            onMediaLongPress = null,
            onVoice = onVoice,
            onOpenOrbKb = { orbKbOpen.value = true },
            carUiScale = theme.carUiScale,
            fontScale = theme.fontScale,
        )
        // Tile scale comes from appTileScale applied to the theme's tileScale, the content width
        // and dense. Every launch from the drawer goes through openInMediaBox.
        DrivePage.APPS -> AppDrawer(apps, cfg, driveState, passenger, appTileScale(theme.tileScale, contentW, dense), theme.appShape, layout, onSetAppShape, { openInMediaBox(it) })
        // The page's padding is applied once here, so both map variants below fill the same padded
        // area.
        DrivePage.NAV -> Box(Modifier.fillMaxSize().padding(pad)) {
            // The embedded map here also requires carSurface, unlike the HOME grid's check, so off
            // a car surface NAV always falls back to the built-in map.
            if (useAmniMap.value && carSurface && hasAmniMap) {
                // Collapsing returns to HOME and switching to built-in clears the saved choice.
                // The studio callback sets the flag to true, whereas HOME's callback toggles it.
                AmniMapEmbedTile(
                    modifier = Modifier.fillMaxSize(),
                    isExpanded = true,
                    carUiScale = theme.carUiScale,
                    onToggleExpand = { page.value = DrivePage.HOME },
                    onOpenStudio = { mapStudioOpen.value = true },
                    onSwitchBuiltIn = { useAmniMap.value = false },
                )
            } else {
                // On a car surface zoomControls receives an empty lambda and onSearch receives
                // OpenHostSearchOnClick; elsewhere both are null. The card is modal, and closing
                // it returns to HOME.
                MapCard(Modifier.fillMaxSize(), camera, tiles, route.value, reports.value, stops, location, routing.value, true, netOk.value,
                    showLayers.value, showReport.value,
                    ShowLayersHandler(showLayers), SetShowReportAction(showReport),
                    reportStore, onAddPoint = addPoint, onGo = onGo, onAddStop = onAddStop, onEnd = onEnd, compact = dense || micro, zoomControls = if (carSurface) { { } } else null, onVoice = onVoice, modal = true, onClose = { page.value = DrivePage.HOME },
                    onSearch = if (carSurface) OpenHostSearchOnClick else null)
            }
        }
        else -> {}
    }
}
