/*
 * Lays out the driving dashboard inside the caller's BoxWithConstraints. It first derives
 * portrait, small and dual-pane flags from the available size, then uses them to size the side
 * rail, tile borders, padding and widget width. A row holds the optional side rail and a column
 * with a header strip, an animated page area and an optional bottom dock; turn, message and status
 * banners are drawn over the page area. Overlay sheets and keyboards come after the row, each
 * shown while its flag is set, so they draw above it. Nearly all state is owned by the caller and
 * passed in as State or MutableState; this function reads it to choose what to draw and writes it
 * back from click callbacks.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.location.Location
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.aa.AaNavState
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
import com.lordavex.drive.weather.Wx
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState parameter is shared with the caller, and the callbacks built here write to it
 * directly, so open or closed flags and the current page persist across recompositions. The
 * receiver scope supplies maxWidth and maxHeight.
 */
@Composable
internal fun BoxWithConstraintsScope.DashboardBoxContent(
    ctxRoot: Context, apps: List<AppEntry>, mediaAppsList: List<AppEntry>, openInMediaBox: (AppEntry) -> Unit, openWebInMediaBox: (WebAppEntry) -> Unit,
    dashKbHost: DashKeyboardHost, carSurface: Boolean, theme: UiTheme, palette: AmniPalette, weather: WeatherNow?, moving: Boolean, pageState: MutableState<DrivePage>,
    mapStudioPrefs: State<AmniMapPrefs>,
    expandedTile: MutableState<String?>, navScope: CoroutineScope, launchHint: MutableState<String?>, ota: State<OtaUpdater.OtaState>,
    menuOpen: MutableState<Boolean>, driveState: DriveState, speedMph: Int, passenger: Boolean, onVoice: () -> Unit, voiceHint: MutableState<String?>,
    layoutPicker: MutableState<Boolean>, mediaPicker: MutableState<Boolean>, widgetPicker: MutableState<Boolean>, onToggleGate: () -> Unit, onToggleWeather: (Boolean) -> Unit,
    rearAvailable: Boolean, onOpenSettings: () -> Unit, onOpenTutorial: () -> Unit, onSetCarUiScale: (Float) -> Unit, onSetFontScale: (Float) -> Unit, onCycleTheme: () -> Unit,
    surfaceDisplayId: Int?, hasAmniMap: Boolean, useAmniMap: MutableState<Boolean>,
    onSetTileLayout: (TileLayout) -> Unit, onSetAppShape: (AppLauncherShape) -> Unit, onSetSwapMapMedia: (Boolean) -> Unit, onSetDockPosition: (Int) -> Unit,
    config: DriveConfig, onSetWidgets: (List<DashWidget>) -> Unit, onSetWidgetWidthMode: (Int) -> Unit, onSetWidgetCompact: (Boolean) -> Unit,
    onSetMapSplitRatio: (Float) -> Unit, onSetWidgetRatio: (Float) -> Unit,
    camera: MapCamera, location: Location?, tiles: TileStore, route: MutableState<RouteResult?>, stops: SnapshotStateList<RoutePoint>, addPoint: (Double, Double) -> Unit,
    reportStore: ReportStore, reports: State<List<Report>>, routing: MutableState<Boolean>, onGo: (Place) -> Unit, onAddStop: (Place) -> Unit, onEnd: () -> Unit,
    mapStudioOpen: MutableState<Boolean>,
    netOk: State<Boolean>, showLayers: MutableState<Boolean>, showReport: MutableState<Boolean>, mediaHint: MutableState<String?>,
    embeddedMediaApp: MutableState<AppEntry?>, embeddedWebApp: MutableState<WebAppEntry?>, autoRegisteredMedia: MutableState<Boolean>,
    orbKbOpen: MutableState<Boolean>, onToggleVoice: () -> Unit, orbKbPreview: MutableState<String>, blocked: MutableState<AppEntry?>, onLaunchRear: (AppEntry) -> Unit, onConfirmPassenger: () -> Unit, onLaunch: (AppEntry) -> GateDecision,
    cue: TurnGuidance.Cue?, voice: VoiceGuide, incoming: State<IncomingMsg?>,
) {
                // Portrait needs height above 1.15 times width and is never chosen on the car
                // surface. For example, 600x800 dp gives 800 > 690, which is portrait, while
                // 700x800 gives 800 < 805, which is not.
                val isPortrait = !carSurface && maxHeight.value > maxWidth.value * 1.15f
                // Either dimension alone can make the layout small: a 1200x200 dp strip is small
                // because its height is under 220.
                val isSmall = maxWidth < 520.dp || maxHeight < 220.dp
                // Any one condition makes the layout dual-pane. A 1280x720 dp screen qualifies
                // through its aspect ratio of 1.78, which is above 1.5, even though it is at least
                // 960 wide and at least 560 tall.
                val isDualPane = carSurface || maxHeight < 560.dp || (maxWidth / maxHeight) > 1.5f || maxWidth < 960.dp
                // dock position 1 puts the dock at the bottom
                val bottomDock = theme.dockPosition == 1 || isPortrait

                // The side rail width follows the first branch that matches, so a bottom dock
                // removes the rail entirely. For example, a 700 dp wide, non-small, side-docked
                // layout gets 54 dp.
                val rail = when {
                    bottomDock -> 0.dp
                    isSmall -> 48.dp
                    maxWidth < 720.dp -> 54.dp
                    isDualPane -> 60.dp
                    else -> 92.dp
                }
                // The tile border and padding shrink together: 3 dp for small layouts, 4 or 5 dp
                // for dual-pane layouts, and 10 or 12 dp otherwise.
                val brd = if (isSmall) 3.dp else if (isDualPane) 4.dp else 12.dp
                val pad = if (isSmall) 3.dp else if (isDualPane) 5.dp else 10.dp
                // This is the width left for pages after the rail. With a bottom dock the rail is
                // 0, so it equals the full width.
                val content = maxWidth - rail

                // Widget width mode 0 is narrow, 2 is wide, and any other value falls back to the
                // 166 dp middle width.
                val wMin = when (theme.widgetWidthMode) {
                    0 -> 130.dp
                    2 -> 212.dp
                    else -> 166.dp
                }
                // The maximum widget width is derived from the minimum. Below 640 dp of content it
                // is capped at 140, so mode 2 gives min(212, 140) = 140. A wide single-pane layout
                // adds 44, giving 256 for mode 2; a wide dual-pane layout keeps 212.
                val wMax = if (content < 640.dp) {
                    minOf(wMin, 140.dp)
                } else if (!isDualPane) wMin + 44.dp else wMin

                // The map-style top bar needs more than 480 dp of height and is never used on the
                // car surface. A small layout still qualifies if it is portrait, for example a
                // narrow but tall phone.
                val showMap = !carSurface && maxHeight > 480.dp && (!isSmall || isPortrait)

                // The media pulse flow is collected here, and the effect below re-runs every time
                // its value changes. It receives the pulse state, the local pulseOpen flag and
                // pageState; pulseOpen is later passed to the page content.
                val pulseHint = AaNavState.mediaPulse.collectAsState()
                val pulseOpen = remember { mutableStateOf(false) }
                LaunchedEffect(pulseHint.value) { mediaFlashPulse(pulseHint, pulseOpen, pageState) }

                // The small flag passed in is cleared for portrait, so a narrow portrait screen is
                // laid out as non-small. The resolved layout, not theme.tileLayout, drives the
                // pages and the map theme sync.
                val layout = resolveTileLayout(theme.tileLayout, isSmall && !isPortrait, isDualPane, content, maxHeight, carSurface)

                // Keyed on the light or dark palette, the map studio prefs, the resolved map shape
                // and the expanded tile, so changing any of them re-syncs the map theme.
                LaunchedEffect(palette.isLight, mapStudioPrefs.value, layout.mapShape, expandedTile.value) {
                    syncMapStudioTheme(ctxRoot, layout, palette, expandedTile)
                }

                // Each invocation builds a fresh OtaTriggerAction and runs it immediately. The
                // status strip and the menu drawer share this one lambda.
                val triggerOtaAction: () -> Unit = { OtaTriggerAction(navScope, carSurface, ctxRoot, launchHint)() }
                // Drawn first in the constraints box, so the row and all overlays paint over it.
                // It is skipped on small layouts and on the car surface, and a missing weather
                // reading falls back to Wx.NONE.
                if (theme.weatherBg && !isSmall && !carSurface) {
                    WeatherLayer(weather?.wx ?: Wx.NONE, moving, Modifier.fillMaxSize())
                }

                // The rail or dock shows labels on dual-pane or small layouts, and the gate
                // indicator is on only when both the driver gate and the master gate are enabled.
                Row(Modifier.fillMaxSize()) {
                    val railLabelsOn = isDualPane || isSmall
                    if (!bottomDock) {
                        // Picking a page here also clears expandedTile, so no expanded tile
                        // carries over to the new page; the bottom dock and the menu drawer do the
                        // same.
                        Rail(
                            pageState.value,
                            config.driverGateEnabled && config.masterGateEnabled,
                            { menuOpen.value = true },
                            { target -> pageState.value = target; expandedTile.value = null },
                            onToggleGate,
                            width = rail,
                            show = railLabelsOn,
                        )
                    }

                    // Weight 1 gives this column all the width the rail leaves, matching the
                    // content value passed to the pages.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Only one header is shown. The top bar is used when showMap holds;
                        // otherwise the status strip appears on the car surface or on dual-pane,
                        // non-small layouts, and other layouts get no header.
                        if (showMap) {
                            TopBar(driveState, speedMph, weather, passenger)
                        } else if (carSurface || (isDualPane && !isSmall)) {
                            // The strip's voice indicator is on whenever voiceHint holds text, and
                            // its update offer follows the OTA state's actionable banner. Its
                            // layout, media and widget buttons only raise the matching picker
                            // flags.
                            CarStatusStrip(
                                driveState = driveState,
                                speedMph = speedMph,
                                weather = weather,
                                passenger = passenger,
                                campusSpeedCap = 0.dp,
                                voiceActive = voiceHint.value != null,
                                otaOffer = ota.value.hasActionableBanner,
                                onOtaCheck = triggerOtaAction,
                                onVoice = onVoice,
                                onLayout = { layoutPicker.value = true },
                                onMedia = { mediaPicker.value = true },
                                onWidgets = { widgetPicker.value = true },
                            )
                        }

                        // Weight 1 makes the page area fill the height between the header and the
                        // bottom dock. The banners below are aligned inside this box so they float
                        // over the page.
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Each page change animates to the new page. The transition spec is
                            // remembered per carSurface value, so it is rebuilt only when that
                            // flag flips.
                            AnimatedContent(
                                targetState = pageState.value,
                                modifier = Modifier.fillMaxSize(),
                                label = "page",
                                transitionSpec = remember(carSurface) { CarSurfaceTransition(carSurface) },
                            ) { target ->
                                DashboardPageContent(
                                    target,
                                    apps,
                                    config,
                                    driveState,
                                    passenger,
                                    theme,
                                    content,
                                    isDualPane,
                                    layout,
                                    onSetAppShape,
                                    openInMediaBox,
                                    brd,
                                    pad,
                                    wMax,
                                    isSmall,
                                    carSurface,
                                    surfaceDisplayId,
                                    hasAmniMap,
                                    useAmniMap,
                                    openWebInMediaBox,
                                    onSetWidgets,
                                    onToggleGate,
                                    onSetMapSplitRatio,
                                    onSetWidgetRatio,
                                    camera,
                                    tiles,
                                    stops,
                                    location,
                                    reportStore,
                                    addPoint,
                                    onGo,
                                    onAddStop,
                                    onEnd,
                                    weather,
                                    speedMph,
                                    mediaAppsList,
                                    onVoice,
                                    pageState,
                                    mapStudioOpen,
                                    route,
                                    reports,
                                    routing,
                                    netOk,
                                    showLayers,
                                    showReport,
                                    pulseOpen,
                                    mediaHint,
                                    embeddedMediaApp,
                                    embeddedWebApp,
                                    autoRegisteredMedia,
                                    widgetPicker,
                                    expandedTile,
                                    onSetSwapMapMedia,
                                    mediaPicker,
                                    orbKbOpen,
                                )
                            }

                            // The turn banner is hidden on the apps page and while the Amni map is
                            // in use. The preview step is steps[cue.idx + 1]: for a cue at index 3
                            // it shows step 4, and it is null at the last step or when there is no
                            // route.
                            if (cue != null && pageState.value != DrivePage.APPS && !useAmniMap.value) {
                                TurnBanner(
                                    cue,
                                    (route.value?.steps)?.getOrNull(cue.idx + 1),
                                    config.voiceNav,
                                    onToggleVoice = onToggleVoice,
                                    auto = isDualPane || isSmall,
                                    modifier = Modifier
                                        .align(Alignment.TopCenter)
                                        .padding(top = if (carSurface) 7.dp else 8.dp),
                                )
                            }

                            // Read once so that the banner and the status pill inset below agree
                            // on whether a message is showing.
                            val msgIncoming = incoming.value
                            if (msgIncoming != null && config.msgBanner) {
                                MsgBanner(
                                    msgIncoming,
                                    onRead = SayMessageOnClick(voice, msgIncoming),
                                    onDismiss = DismissMessageFeedOnClick,
                                    compact = isDualPane || isSmall,
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .padding(bottom = 8.dp),
                                )
                            }

                            // Voice text wins over a launch hint and gets a microphone prefix;
                            // with neither set, no pill is drawn.
                            val status = voiceHint.value?.let { "🎤 $it" } ?: launchHint.value
                            if (status != null) {
                                // The pill sits 10 dp above the bottom, or 64 dp when the message
                                // banner is showing, so it clears that banner instead of covering
                                // it.
                                val msgInset = 10.dp + (if (msgIncoming != null && config.msgBanner) 54.dp else 0.dp)
                                Box(
                                    Modifier
                                        .align(Alignment.BottomCenter)
                                        .padding(bottom = msgInset)
                                        .clip(RoundedCornerShape(99.dp))
                                        .background(palette.panel.copy(alpha = 0.96f))
                                        .border(1.5.dp, palette.acc.copy(alpha = 0.7f), RoundedCornerShape(99.dp))
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                ) {
                                    Text(
                                        status,
                                        color = palette.ink,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }

                        // The bottom dock offers the same navigation, menu and gate actions as the
                        // side rail, plus the media, layout and widget pickers.
                        if (bottomDock) {
                            BottomCenterDock(
                                pageState.value,
                                config.driverGateEnabled && config.masterGateEnabled,
                                railLabelsOn,
                                onMenu = { menuOpen.value = true },
                                onNavigate = { target -> pageState.value = target; expandedTile.value = null },
                                onMedia = { mediaPicker.value = true },
                                onLayout = { layoutPicker.value = true },
                                onWidgets = { widgetPicker.value = true },
                                onToggleGate = onToggleGate,
                            )
                        }
                    }
                }

                // ── overlays (render above pane) ──
                if (menuOpen.value) MenuDrawer(
                    pageState.value, rearAvailable, config.driverGateEnabled && config.masterGateEnabled, theme.weatherBg, carSurface,
                    theme.tileLayout,
                    theme.dockPosition,
                    theme.swapMapMedia,
                    theme.carUiScale, theme.fontScale,
                    ota.value.hasActionableBanner,
                    { menuOpen.value = false; triggerOtaAction() },
                    { target -> pageState.value = target; expandedTile.value = null; menuOpen.value = false },
                    onToggleGate, onToggleWeather,
                    { menuOpen.value = false; onOpenSettings() },
                    { menuOpen.value = false },
                    { menuOpen.value = false; mediaPicker.value = true },
                    { menuOpen.value = false; layoutPicker.value = true },
                    { menuOpen.value = false; widgetPicker.value = true },
                    { menuOpen.value = false; mapStudioOpen.value = true },
                    onOpenMapLayers = { openMapLayers(ctxRoot, carSurface, menuOpen, launchHint) },
                    onOpenTutorial = { menuOpen.value = false; onOpenTutorial() },
                    onToggleDock = { onSetDockPosition(if (theme.dockPosition == 1) 0 else 1) },
                    onToggleSwap = { onSetSwapMapMedia(!theme.swapMapMedia) },
                    onSetCarUiScale = onSetCarUiScale,
                    onSetFontScale = onSetFontScale,
                    themeLabel = theme.preset.label,
                    onTheme = onCycleTheme,
                    onReportBug = { menuOpen.value = false; OpenBugReporterAction(ctxRoot)() },
                )
                // Choosing a tile layout saves it and closes the picker, but shape, dock, swap and
                // scale changes apply while it stays open. It receives both the stored layout
                // choice and the resolved layout.
                if (layoutPicker.value) TileLayoutPicker(
                    theme.tileLayout, layout, theme.appShape, theme.dockPosition, theme.swapMapMedia,
                    theme.carUiScale, theme.fontScale,
                    { onSetTileLayout(it); layoutPicker.value = false }, onSetAppShape, onSetDockPosition,
                    { onSetSwapMapMedia(!theme.swapMapMedia) },
                    onSetCarUiScale, onSetFontScale,
                    { layoutPicker.value = false },
                    carSurface,
                )
                // Widget changes are saved while the sheet stays open; only its dismiss callback
                // clears the flag.
                if (widgetPicker.value) WidgetPickerSheet(
                    theme.widgets, theme.widgetWidthMode, theme.widgetCompact, onSetWidgets, onSetWidgetWidthMode, onSetWidgetCompact,
                    { widgetPicker.value = false },
                )
                // Changes to the prefs this sheet shows re-trigger the map theme effect above,
                // because that effect is keyed on mapStudioPrefs.value.
                if (mapStudioOpen.value) AmniMapStudioSheet(ctxRoot, mapStudioPrefs.value, palette.isLight, { mapStudioOpen.value = false })
                // Picking either a native app or a web entry opens it in the media box first, then
                // closes the picker.
                if (mediaPicker.value) MediaSourceSheet(mediaAppsList, apps,
                    { mediaPicker.value = false },
                    { openInMediaBox(it); mediaPicker.value = false },
                    { openWebInMediaBox(it); mediaPicker.value = false })

                // A dashboard keyboard is shown while the host has an active one. Tapping the
                // dimmed backdrop runs a close action that is remembered per keyboard instance.
                dashKbHost.active?.let { kb ->
                    BoxWithConstraints(
                        Modifier.fillMaxSize().background(palette.scrim.copy(alpha = 0.35f)).clickable(onClick = remember(kb) { CloseKeyboardAction(kb) }),
                        contentAlignment = Alignment.BottomCenter,
                    ) { CarKeyboardContent(kb)(this) }
                }

                // ── orb → full on-screen keyboard ──
                if (orbKbOpen.value) {
                    // The orb keyboard has a darker backdrop than the dashboard keyboard, and
                    // tapping the backdrop closes it without clearing the preview text.
                    Box(
                        Modifier.fillMaxSize().background(palette.scrim.copy(alpha = 0.45f)).clickable { orbKbOpen.value = false },
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // The empty click handler, with no ripple, consumes taps on the keyboard
                        // area so they do not reach the backdrop above and close the keyboard.
                        Box(Modifier.fillMaxWidth(0.95f).padding(bottom = 6.dp).clickable(
                            interactionSource = remember { MutableInteractionSource() }, indication = null,
                        ) {}) {
                            // Typing appends, backspace drops one character, Enter sends the preview
                            // and closes; close keeps the preview.
                            CarTouchKeyboard(
                                orbKbPreview.value,
                                voiceHint.value,
                                remember { OrbKeyboardTextInput(orbKbPreview) },
                                remember { OrbKeyboardBackspace(orbKbPreview) },
                                remember { OrbKeyboardSend(orbKbPreview, orbKbOpen) },
                                { OrbVoiceListenAction(ctxRoot, voiceHint, navScope, orbKbPreview, orbKbOpen)() },
                                remember { OrbKeyboardDismiss(orbKbOpen) },
                                placeholder = "Search place or address in Amni-Map…",
                                enterLabel = "FIND \u21b5",
                                onClear = remember { ClearOrbPreviewAction(orbKbPreview) },
                                isMapMode = true,
                            )
                        }
                    }
                }

                // While an app is blocked by the gate, this sheet offers three choices. Launching
                // on the rear screen or dismissing clears the blocked app; the confirm action
                // receives the blocked flag and the embedded media state so it can update them
                // itself.
                blocked.value?.let { blockedApp ->
                    GateSheet(
                        app = blockedApp,
                        rearAvailable = rearAvailable,
                        onRear = { onLaunchRear(blockedApp); blocked.value = null },
                        onConfirm = ConfirmLaunchAction(onConfirmPassenger, onLaunch, blockedApp, embeddedMediaApp, blocked),
                        onDismiss = { blocked.value = null },
                    )
                }
}
