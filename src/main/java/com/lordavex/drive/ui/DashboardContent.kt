/*
 * Builds the root of the driving dashboard. An instance is built with every value and callback the
 * screen needs, and calling it inside a composable draws a full-size gradient box and hands all of
 * it to DashboardBoxContent unchanged. Plain fields such as speedMph, moving, location and weather
 * are fixed when the instance is built. The MutableState and State fields carry shared observable
 * state such as the current page, the open pickers, the route and the embedded apps, which code
 * further down can read and write through the same objects. Lambdas such as onGo, onEnd and
 * onLaunch, which returns a GateDecision, carry user actions back to whoever built the instance.
 * Of all the fields, only the palette and carSurface are read here directly; every other field
 * goes straight through.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.location.Location

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.Report
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.map.TurnGuidance
import com.lordavex.drive.map.VoiceGuide
import com.lordavex.drive.media.IncomingMsg
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.weather.WeatherNow

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the dashboard's state and callbacks and forwards them all to DashboardBoxContent. Many
 * parameters share a type, such as Boolean, MutableState<Boolean> and (Float) -> Unit, so the call
 * below names every argument. Add a parameter here and in the call below together.
 */
class DashboardContent(
    private val p: AmniPalette,
    private val carSurface: Boolean,
    private val theme: UiTheme,
    private val weather: WeatherNow?,
    private val moving: Boolean,
    private val rearAvailable: Boolean,
    private val cfg: DriveConfig,
    private val onToggleGate: () -> Unit,
    private val onToggleWeather: (Boolean) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenTutorial: () -> Unit,
    private val onSetCarUiScale: (Float) -> Unit,
    private val onSetFontScale: (Float) -> Unit,
    private val onCycleTheme: () -> Unit,
    private val onSetTileLayout: (TileLayout) -> Unit,
    private val onSetAppShape: (AppLauncherShape) -> Unit,
    private val onSetDockPosition: (Int) -> Unit,
    private val onSetWidgets: (List<DashWidget>) -> Unit,
    private val onSetWidgetWidthMode: (Int) -> Unit,
    private val onSetWidgetCompact: (Boolean) -> Unit,
    private val ctxRoot: Context,
    private val mediaAppsList: List<AppEntry>,
    private val apps: List<AppEntry>,
    private val openInMediaBox: (AppEntry) -> Unit,
    private val dashKbHost: DashKeyboardHost,
    private val page: MutableState<DrivePage>,
    private val mapStudioPrefs: State<AmniMapPrefs>,
    private val expandedTile: MutableState<String?>,
    private val navScope: CoroutineScope,
    private val launchHint: MutableState<String?>,
    private val menuOpen: MutableState<Boolean>,
    private val driveState: DriveState,
    private val speedMph: Int,
    private val passenger: Boolean,
    private val onVoice: () -> Unit,
    private val voiceHint: MutableState<String?>,
    private val ota: State<OtaUpdater.OtaState>,
    private val layoutPicker: MutableState<Boolean>,
    private val mediaPicker: MutableState<Boolean>,
      private val widgetPicker: MutableState<Boolean>,
    private val cue: TurnGuidance.Cue?,
    private val surfaceDisplayId: Int?,
    private val hasAmniMap: Boolean,
    private val useAmniMap: MutableState<Boolean>,
    private val openWebInMediaBox: (WebAppEntry) -> Unit,
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val onSetWidgetRatio: (Float) -> Unit,
    private val camera: MapCamera,
    private val tiles: TileStore,
    private val stops: SnapshotStateList<RoutePoint>,
    private val location: Location?,
    private val reportStore: ReportStore,
    private val addPoint: (Double, Double) -> Unit,
    private val onGo: (Place) -> Unit,
    private val onAddStop: (Place) -> Unit,
    private val onEnd: () -> Unit,
    private val mapStudioOpen: MutableState<Boolean>,
    private val route: MutableState<RouteResult?>,
    private val reports: State<List<Report>>,
    private val routing: MutableState<Boolean>,
    private val netOk: State<Boolean>,
    private val showLayers: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>,
    private val mediaHint: MutableState<String?>,
    private val embeddedMediaApp: MutableState<AppEntry?>,
      private val embeddedWebApp: MutableState<WebAppEntry?>,
    private val autoRegisteredMedia: MutableState<Boolean>,
    private val onSetSwapMapMedia: (Boolean) -> Unit,
    private val orbKbOpen: MutableState<Boolean>,
    private val onToggleVoice: () -> Unit,
    private val incoming: State<IncomingMsg?>,
    private val voice: VoiceGuide,
    private val orbKbPreview: MutableState<String>,
    private val blocked: MutableState<AppEntry?>,
    private val onLaunchRear: (AppEntry) -> Unit,
    private val onConfirmPassenger: () -> Unit,
    private val onLaunch: (AppEntry) -> GateDecision
) {
// Because invoke is an operator, an instance is drawn by calling it like a function, and that call
// must come from composable code. A fresh value for a plain field such as speedMph or moving means
// building a new instance, because this call reads only what was passed at construction. A State
// field is different: its value can change between recompositions while the same object is reused.
// Three fields take new names in the call below. The field page becomes pageState, cfg becomes
// config, and p becomes palette. Search for those names when tracing a value into
// DashboardBoxContent.
@Composable
operator fun invoke() {
        // The modifier chain runs in order. First fillMaxSize makes the box take all the space
        // offered. Next a vertical gradient is painted from p.bg at the top to p.panel at the
        // bottom. Last, safeBars is added only when carSurface is false. On a car surface an empty
        // Modifier is chained, which changes nothing. Because the background comes before
        // safeBars, safeBars only affects what follows it in the chain and not the area the
        // gradient was painted for. DashboardBoxContent runs inside the BoxWithConstraints content
        // scope, so it is laid out within the constraints this box receives.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(p.bg, p.panel)))
                .then(if (carSurface) Modifier else Modifier.safeBars())
        ) {
            // The arguments are passed by name, so a slot of the same type cannot be filled from
            // the wrong field.
            DashboardBoxContent(
                carSurface = carSurface, theme = theme, palette = p, weather = weather, moving = moving,
                rearAvailable = rearAvailable, config = cfg, onToggleGate = onToggleGate,
                onToggleWeather = onToggleWeather, onOpenSettings = onOpenSettings, onOpenTutorial = onOpenTutorial,
                onSetCarUiScale = onSetCarUiScale, onSetFontScale = onSetFontScale, onCycleTheme = onCycleTheme,
                onSetTileLayout = onSetTileLayout, onSetAppShape = onSetAppShape, onSetDockPosition = onSetDockPosition,
                onSetWidgets = onSetWidgets, onSetWidgetWidthMode = onSetWidgetWidthMode,
                onSetWidgetCompact = onSetWidgetCompact, ctxRoot = ctxRoot, mediaAppsList = mediaAppsList, apps = apps,
                openInMediaBox = openInMediaBox, dashKbHost = dashKbHost, pageState = page,
                mapStudioPrefs = mapStudioPrefs, expandedTile = expandedTile, navScope = navScope,
                launchHint = launchHint, menuOpen = menuOpen, driveState = driveState, speedMph = speedMph,
                passenger = passenger, onVoice = onVoice, voiceHint = voiceHint, ota = ota, layoutPicker = layoutPicker,
                mediaPicker = mediaPicker, widgetPicker = widgetPicker, cue = cue, surfaceDisplayId = surfaceDisplayId,
                hasAmniMap = hasAmniMap, useAmniMap = useAmniMap, openWebInMediaBox = openWebInMediaBox,
                onSetMapSplitRatio = onSetMapSplitRatio, onSetWidgetRatio = onSetWidgetRatio, camera = camera,
                tiles = tiles, stops = stops, location = location, reportStore = reportStore, addPoint = addPoint,
                onGo = onGo, onAddStop = onAddStop, onEnd = onEnd, mapStudioOpen = mapStudioOpen, route = route,
                reports = reports, routing = routing, netOk = netOk, showLayers = showLayers, showReport = showReport,
                mediaHint = mediaHint, embeddedMediaApp = embeddedMediaApp, embeddedWebApp = embeddedWebApp,
                autoRegisteredMedia = autoRegisteredMedia, onSetSwapMapMedia = onSetSwapMapMedia, orbKbOpen = orbKbOpen,
                onToggleVoice = onToggleVoice, incoming = incoming, voice = voice, orbKbPreview = orbKbPreview,
                blocked = blocked, onLaunchRear = onLaunchRear, onConfirmPassenger = onConfirmPassenger,
                onLaunch = onLaunch,
            )
        }
    }
}
