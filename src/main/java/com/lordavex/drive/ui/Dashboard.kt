/*
 * Composes the car dashboard. Dashboard creates and remembers the page, sheet, route, voice and
 * media state, then runs effects keyed on stop edits, location updates, route and cue changes, the
 * AaNavState go request, incoming messages and the app list loading. All of it is handed to
 * DashboardContent, which is built and invoked inside providers for the palette and the keyboard
 * host. Theme and layout writes are launched on navScope into ThemeStore, and their result returns
 * through the theme parameter rather than local state. resolveTileLayout, openMapLayers and
 * appTileScale are plain helpers that the content code can call.
 */
package com.lordavex.drive.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.map.TurnGuidance
import com.lordavex.drive.map.VoiceGuide
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.MessageFeed
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.weather.WeatherNow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The car dashboard: rail or dock, status bar, the HOME / APPS / NAV pages, banners and sheets.
 * Holds the dashboard's own state (page, pickers, route, media box) and hands it to
 * [DashboardContent]. Theme changes made from the dashboard are written to [ThemeStore]; the
 * caller passes the resulting theme back in.
 */
@Composable
fun Dashboard(
    apps: List<AppEntry>,
    cfg: DriveConfig,
    state: DriveState,
    passenger: Boolean,
    theme: UiTheme,
    location: Location?,
    weather: WeatherNow?,
    tileStore: TileStore,
    reportStore: ReportStore,
    rearAvailable: Boolean,
    onLaunch: (AppEntry) -> GateDecision,
    onConfirmPassenger: () -> Unit,
    onToggleGate: () -> Unit,
    onToggleWeather: (Boolean) -> Unit,
    onOpenTutorial: () -> Unit,
    onOpenSettings: () -> Unit,
    onLaunchRear: (AppEntry) -> Unit = {},
    onLayoutChange: ((TileLayout) -> Unit)? = null,
    initialPage: DrivePage = DrivePage.HOME,
    displayId: Int? = null,
) {
    val ctx = LocalContext.current
    val navScope = rememberCoroutineScope()
    val themeStore = remember { ThemeStore(ctx.applicationContext) }
    val palette = rememberPalette(theme)
    // A display id means the dashboard is drawn on the car surface. That changes the default map
    // choice, the media-box behaviour and the map-layers hint.
    val carSurface = displayId != null

    val page = remember { mutableStateOf(initialPage) }
    // Re-keyed on initialPage, so a caller that passes a new start page can move the dashboard
    // there. Pages picked locally otherwise stay as they are.
    LaunchedEffect(initialPage) { dashboardInitialPageEffect(initialPage, page) }
    val expandedTile = remember { mutableStateOf<String?>(null) }
    val launchHint = remember { mutableStateOf<String?>(null) }
    val voiceHint = remember { mutableStateOf<String?>(null) }
    val mediaHint = remember { mutableStateOf<String?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val layoutPicker = remember { mutableStateOf(false) }
    val mediaPicker = remember { mutableStateOf(false) }
    val widgetPicker = remember { mutableStateOf(false) }
    val mapStudioOpen = remember { mutableStateOf(false) }
    val showLayers = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val orbKbOpen = remember { mutableStateOf(false) }
    val orbKbPreview = remember { mutableStateOf("") }
    val routing = remember { mutableStateOf(false) }
    val route = remember { mutableStateOf<RouteResult?>(null) }
    val stops = remember { mutableStateListOf<com.lordavex.drive.map.RoutePoint>() }
    val blocked = remember { mutableStateOf<AppEntry?>(null) }
    val embeddedMediaApp = remember { mutableStateOf<AppEntry?>(null) }
    val embeddedWebApp = remember { mutableStateOf<WebAppEntry?>(null) }
    val autoRegisteredMedia = remember { mutableStateOf(false) }
    val dashKbHost = remember { DashKeyboardHost() }
    val onGo = remember { DashboardGoAction(stops) }
    // The camera is remembered once. With no fix at first it starts at 0.0, 0.0 and later follows
    // the location effect below while camera.follow is set.
    val camera = remember { MapCamera(location?.latitude ?: 0.0, location?.longitude ?: 0.0) }
    val voice = remember { VoiceGuide(ctx) }
    // Each route has its own step index from 0, so no cue of a new route comes from the old one's step.
    val stepIdx = remember(route.value) { mutableStateOf(0) }
    val offCount = remember { mutableStateOf(0) }
    val lastRerouteAt = remember { mutableStateOf(0L) }

    // getPackageInfo throws when the package is absent, so isSuccess is true only if the companion
    // map is installed. It is checked once per composition lifetime.
    val hasAmniMap = remember { runCatching { ctx.packageManager.getPackageInfo("com.amniscient.map", 0) }.isSuccess }
    // The companion map is the default only on the car surface and only when installed.
    val useAmniMap = remember { mutableStateOf(hasAmniMap && carSurface) }
    val mapStudioPrefs = AmniMapStudio.prefs.collectAsState()
    val ota = OtaUpdater.state.collectAsState()
    val incoming = MessageFeed.latest.collectAsState()
    val reports = reportStore.reports.collectAsState()
    val pendingGo = AaNavState.pendingGo.collectAsState()
    // Starts as true, so the network is treated as up until the producer reports otherwise.
    val netOk = produceState(true, ctx) { DashboardNetworkStatusProducer(ctx).invoke(this) }
    // Keyed on apps: media-category apps plus any that MediaBrowserHub recognises as audio apps,
    // recomputed only when the app list changes.
    val mediaAppsList = remember(apps) {
        apps.filter { it.category == AppCategory.MEDIA || MediaBrowserHub.isAudioApp(ctx, it.packageName) }
    }
    // Location speed is metres per second; × 2.23694 gives mph, e.g. 13.41 m/s → 29.997 → 30. No
    // location reads as 0.
    val speedMph = ((location?.speed ?: 0f) * 2.23694f).roundToInt()
    val moving = state == DriveState.MOVING

    // Re-created when the surface, the companion-map flag or onLaunch changes. The other arguments
    // are remembered state holders, which stay the same objects across recompositions.
    val openInMediaBox = remember(carSurface, hasAmniMap, onLaunch) {
        DashboardOpenInMediaBoxAction(carSurface, hasAmniMap, ctx, onLaunch, useAmniMap, page, launchHint, autoRegisteredMedia, embeddedWebApp, embeddedMediaApp, mediaHint, blocked)
    }
    val openWebInMediaBox = remember {
        DashboardOpenWebInMediaBoxAction(autoRegisteredMedia, embeddedMediaApp, embeddedWebApp, mediaHint, page, launchHint)
    }
    // Not remembered, so it is rebuilt on each composition and captures the current location and
    // cfg.
    val startVoice = DestinationVoiceAction(ctx, voiceHint, navScope, onGo, voice, cfg, location, useAmniMap, page)
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), DashboardMicPermResult(startVoice, voiceHint))
    val onVoice = DashboardVoiceAction(ctx, startVoice, micPerm, navScope, voiceHint)
    // Keyed on Unit: set up once when Dashboard enters composition and disposed when it leaves.
    DisposableEffect(Unit, effect = DashboardDisposeEffect)
    val onToggleVoice = DashboardToggleVoiceAction(navScope, ctx, cfg)
    // Remembered without keys, which holds because stops and route are remembered holders that
    // never change identity.
    val onAddStop = remember { DashboardAddStopAction(stops) }
    val onEnd = remember { DashboardEndAction(stops, route) }
    val addPoint = remember { DashboardAddPointAction(stops) }

    // Effects: route on stop changes, reroute and turn cues on location changes, the AA handoff,
    // the message auto-dismiss.
    val currentLocation = rememberUpdatedState(location)
    // rememberUpdatedState lets this single long-lived collector read the newest location without
    // restarting. snapshotFlow emits a copied list on each stop edit and also once at start, so
    // updateRoute also runs with no stops.
    LaunchedEffect(Unit) {
        snapshotFlow { stops.toList() }.collect { updateRoute(stops, currentLocation.value, ctx, camera, route, routing) }
    }
    // Runs on each new route result, including null when a route is cleared.
    LaunchedEffect(route.value) { resetVoiceStep(voice, stepIdx) }
    // Null unless there is both a route and a location fix.
    val cue = route.value?.let { r -> location?.let { TurnGuidance.cue(r, it.latitude, it.longitude, stepIdx.value) } }
    // Keyed on the cue's step index and distance stage, not raw distance. The effect re-runs, and
    // speakTurnCue is called, only when the step or stage changes, not on every position update.
    LaunchedEffect(cue?.idx, cue?.let { TurnGuidance.stageFor(it.distM) }) { speakTurnCue(cue, voice, cfg, stepIdx) }
    // Every location update checks for a reroute first. It then recentres the camera only while it
    // is in follow mode, so a panned map stays put.
    LaunchedEffect(location) {
        checkReroute(location, stops, voice, cfg, route, routing, offCount, lastRerouteAt)
        if (location != null && camera.follow) { camera.lat = location.latitude; camera.lon = location.longitude }
    }
    LaunchedEffect(pendingGo.value) { dashboardAaGoHandoff(pendingGo, onGo, useAmniMap, page) }
    LaunchedEffect(incoming.value) { dashboardMessageAutoDismiss(incoming, cfg, voice) }
    // At the start and once the app list has loaded: start the media bridge and embed the likely music app once.
    val liveNp = MediaSessionBridge.nowPlaying.collectAsState()
    // The key is a Boolean. This runs once at start, with an empty list, and once more when apps
    // first becomes non-empty. Edits to a non-empty list do not run it again.
    LaunchedEffect(apps.isNotEmpty()) { autoStartMedia(ctx, apps, autoRegisteredMedia, embeddedMediaApp, embeddedWebApp, liveNp, mediaHint) }

    // While a sheet, the menu, a keyboard or the gate sheet is open, touches stay off the embedded car app.
    val anyOverlayOpen = menuOpen.value || layoutPicker.value || mediaPicker.value || widgetPicker.value || mapStudioOpen.value ||
        orbKbOpen.value || blocked.value != null || dashKbHost.active != null
    // SideEffect runs after every composition that commits, so the blocking flag always matches
    // the overlays open right now.
    SideEffect(OverlayBlockingAction(anyOverlayOpen))
    DisposableEffect(Unit, effect = DisposeOverlayBlocking)

    // Writes are fire-and-forget on navScope, which is tied to this composition. Nothing here
    // waits for them, and the stored value returns through the theme parameter.
    fun store(write: suspend ThemeStore.() -> Unit): Unit { navScope.launch { themeStore.write() } }

    // onCycleTheme steps to the next preset and wraps around: with four presets and the current
    // one at index 3, (3 + 1) % 4 = 0. If the preset is not found, indexOf gives -1, which selects
    // the first preset. Tile layout writes go to onLayoutChange when the caller supplies one, and
    // to ThemeStore otherwise.
    CompositionLocalProvider(LocalAmni provides palette, LocalDashKeyboard provides dashKbHost) { DashboardContent(
        p = palette, carSurface = carSurface, theme = theme, weather = weather, moving = moving,
        rearAvailable = rearAvailable, cfg = cfg, onToggleGate = onToggleGate, onToggleWeather = onToggleWeather,
        onOpenSettings = onOpenSettings, onOpenTutorial = onOpenTutorial,
        onSetCarUiScale = { v -> store { setCarUiScale(v) } },
        onSetFontScale = { v -> store { setFontScale(v) } },
        onCycleTheme = {
            val all = AmniPreset.entries
            store { setPreset(all[(all.indexOf(theme.preset) + 1) % all.size]) }
        },
        onSetTileLayout = onLayoutChange ?: { v -> store { setTileLayout(v) } },
        onSetAppShape = { v -> store { setAppShape(v) } },
        onSetDockPosition = { v -> store { setDockPosition(v) } },
        onSetWidgets = { v -> store { setWidgets(v) } },
        onSetWidgetWidthMode = { v -> store { setWidgetWidthMode(v) } },
        onSetWidgetCompact = { v -> store { setWidgetCompact(v) } },
        ctxRoot = ctx, mediaAppsList = mediaAppsList, apps = apps, openInMediaBox = openInMediaBox,
        dashKbHost = dashKbHost, page = page, mapStudioPrefs = mapStudioPrefs, expandedTile = expandedTile,
        navScope = navScope, launchHint = launchHint, menuOpen = menuOpen, driveState = state,
        speedMph = speedMph, passenger = passenger, onVoice = onVoice, voiceHint = voiceHint, ota = ota,
        layoutPicker = layoutPicker, mediaPicker = mediaPicker, widgetPicker = widgetPicker, cue = cue,
        surfaceDisplayId = displayId, hasAmniMap = hasAmniMap, useAmniMap = useAmniMap,
        openWebInMediaBox = openWebInMediaBox,
        onSetMapSplitRatio = { v -> store { setMapSplitRatio(v) } },
        onSetWidgetRatio = { v -> store { setWidgetRatio(v) } },
        camera = camera, tiles = tileStore, stops = stops, location = location, reportStore = reportStore,
        addPoint = addPoint, onGo = onGo, onAddStop = onAddStop, onEnd = onEnd, mapStudioOpen = mapStudioOpen,
        route = route, reports = reports, routing = routing, netOk = netOk, showLayers = showLayers,
        showReport = showReport, mediaHint = mediaHint, embeddedMediaApp = embeddedMediaApp,
        embeddedWebApp = embeddedWebApp, autoRegisteredMedia = autoRegisteredMedia,
        onSetSwapMapMedia = { v -> store { setSwapMapMedia(v) } },
        orbKbOpen = orbKbOpen, onToggleVoice = onToggleVoice, incoming = incoming, voice = voice,
        orbKbPreview = orbKbPreview, blocked = blocked, onLaunchRear = onLaunchRear,
        onConfirmPassenger = onConfirmPassenger, onLaunch = onLaunch,
    )() }
}

/**
 * The layout the dashboard draws: AUTO picks one from the space, any other choice stands. The car
 * surface and wide screens get the three-pane cockpit, small screens the 50/50 split, tall narrow
 * content the stacked layout.
 */
internal fun resolveTileLayout(chosen: TileLayout, small: Boolean, dualPane: Boolean, contentW: Dp, contentH: Dp, carSurface: Boolean): TileLayout {
    // Any explicit choice is returned unchanged; only AUTO is resolved.
    if (chosen != TileLayout.AUTO) return chosen
    // Order decides ties. A small screen gets SPLIT_50 even when it is portrait. Content that is
    // taller than wide, e.g. 800dp by 1200dp, gets STACKED even on the car surface. Only after
    // that do the car surface or dual pane pick BALANCED, with MAP_FOCUS for anything left.
    return when {
        small -> TileLayout.SPLIT_50
        contentH > contentW -> TileLayout.STACKED
        carSurface || dualPane -> TileLayout.BALANCED
        else -> TileLayout.MAP_FOCUS
    }
}

/**
 * Opens the companion map app for its layers. Without it installed, only a hint is shown; on the
 * car surface the app opens on the phone, which the hint says.
 */
internal fun openMapLayers(ctx: Context, carSurface: Boolean, menuOpen: MutableState<Boolean>, launchHint: MutableState<String?>) {
    // The menu is closed first, so it closes even when the map app turns out to be missing.
    menuOpen.value = false
    // This is null when the package is not installed or has no launcher activity; both give the
    // not-installed hint.
    val intent = ctx.packageManager.getLaunchIntentForPackage("com.amniscient.map")
    if (intent == null) {
        launchHint.value = "Amni-Map is not installed"
        return
    }
    // FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an Activity. runCatching drops a failed
    // start, and the hint below is set either way.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    launchHint.value = if (carSurface) "Map layers opened on phone" else "Map layers"
}

/** The app drawer's tile size: one step smaller on dense or narrow content. */
internal fun appTileScale(tileScale: Int, contentW: Dp, dense: Boolean): Int =
    if (dense || contentW < 600.dp) (tileScale - 1).coerceAtLeast(0) else tileScale
