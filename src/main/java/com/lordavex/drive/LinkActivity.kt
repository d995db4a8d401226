package com.lordavex.drive

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.link.LinkDiscovery
import com.lordavex.drive.link.LinkHost
import com.lordavex.drive.link.LinkProto
import com.lordavex.drive.link.LinkReceiver
import com.lordavex.drive.ui.AmniDriveTheme
import com.lordavex.drive.ui.AmniPalette
import com.lordavex.drive.ui.Dashboard
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.ui.TileLayout
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.ui.LocalAmni
import com.lordavex.drive.ui.rememberPalette
import com.lordavex.drive.ui.safeScreen
import com.lordavex.drive.weather.WeatherNow
import com.lordavex.drive.weather.WeatherService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Amni Link — phone is the brain, head unit is the screen.
 *
 * Two roles, one APK:
 *  - HOST role on the phone: runs the Amni-Drive dashboard and streams it to
 *    the car.
 *  - RECEIVER role on the head-unit Android device: discovers hosts on the
 *    network, connects, shows the received frames full-screen and sends touch
 *    back to the host.
 */
class LinkActivity : ComponentActivity() {

    internal var host: LinkHost? = null
    internal var receiver: LinkReceiver? = null
    /**
     * Written from the lifecycleScope coroutine and read in onWindowFocusChanged. It stays false
     * until the config read finishes, so focus changes before that do not force immersive.
     */
    @Volatile
    private var huMode: Boolean = false   // head-unit: apply persisted fullscreen pref on launch
    internal var discovery: LinkDiscovery? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without the role extra shows the pick screen.
        val role = intent.getStringExtra(EXTRA_ROLE) ?: ROLE_PICK
        val app = application as AmniDriveApp
        discovery = LinkDiscovery(this)
        // Keep the vehicle screen ON for both host and receiver. Immersive
        // fullscreen is applied only when the persisted fullscreen pref is ON
        // (ON when it can't be read).
        if (role != ROLE_PICK) {
            // Not set on the pick screen, which may time out normally.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            lifecycleScope.launch {
                // first() suspends until the store emits once. Any failure while reading falls
                // back to true, so fullscreen is the default.
                huMode = runCatching { app.configStore.config.first().huFullscreen }.getOrDefault(true)
                if (huMode) applyImmersive()
            }
        }
        setContent {
            // Shows a default UiTheme() until the store emits; collection pauses while the
            // lifecycle is below STARTED.
            val ui by app.themeStore.theme.collectAsStateWithLifecycle(initialValue = UiTheme())
            AmniDriveTheme(rememberPalette(ui)) {
                // Any role string other than host or recv shows the pick screen. The
                // keep-screen-on and immersive steps above still run for such a string, since it
                // differs from ROLE_PICK.
                when (role) {
                    ROLE_HOST -> HostScreen(app, ui)
                    ROLE_RECV -> RecvScreen()
                    else -> PickScreen()
                }
            }
        }
    }

    /* ---------- pick screen (both devices install the same APK) ---------- */

    @Composable
    private fun PickScreen() {
        val t = LocalAmni.current
        Column(
            Modifier.fillMaxSize().background(t.bg).safeScreen().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("AMNI LINK", color = t.acc, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
            Text("Android Auto replacement · phone is the brain · head unit is the screen", color = t.soft, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            RoleCard("PHONE HOST", "Run Amni-Drive UI here and stream it to the car over Wi-Fi (port 17321).") {
                // Opens a new LinkActivity on top of this one. The pick screen stays in the back
                // stack, so finishing the role screen returns here.
                startActivity(Intent(this@LinkActivity, LinkActivity::class.java).putExtra(EXTRA_ROLE, ROLE_HOST))
            }
            RoleCard("HEAD-UNIT RECEIVER", "Install on the dash Android unit. Discovers the phone and shows the car UI full-screen.") {
                startActivity(Intent(this@LinkActivity, LinkActivity::class.java).putExtra(EXTRA_ROLE, ROLE_RECV))
            }
            Text("Same APK · same Wi-Fi / hotspot · touch comes back to the phone", color = t.dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            Text("BACK", Modifier.clickable { finish() }.padding(12.dp), color = t.acc)
        }
    }

    @Composable
    private fun RoleCard(title: String, body: String, onClick: () -> Unit) {
        val t = LocalAmni.current
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(t.panel2)
                .border(1.dp, t.line, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, color = t.acc, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(body, color = t.soft, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }

    /* ---------- HOST: launcher UI streamed to the car ---------- */

    @Composable
    private fun HostScreen(app: AmniDriveApp, theme: UiTheme) {
        val t = LocalAmni.current
        // remember keeps a single controller across recompositions of this screen.
        val controller = remember { DriveController(this@LinkActivity, app.configStore) }
        val config = controller.config.collectAsStateWithLifecycle(initialValue = DriveConfig())
        val driveState = controller.driveState.collectAsStateWithLifecycle(initialValue = DriveState.UNKNOWN)
        val passenger = controller.passengerConfirmed.collectAsStateWithLifecycle()
        val location by app.tracker.location.collectAsStateWithLifecycle()
        val apps = remember { mutableStateOf<List<AppEntry>>(emptyList()) }
        val weather = remember { mutableStateOf<WeatherNow?>(null) }
        val hostStatus = remember { mutableStateOf("HOST · starting") }
        val live = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // Runs once while HostScreen stays in composition: apps load, tracking starts, then
        // streaming starts and the host is advertised; weather refreshes until cancelled.
        LaunchedEffect(Unit) {
            hostSession(controller, app, this@LinkActivity, apps, hostStatus, live, weather)
        }

        // Stops streaming when HostScreen leaves composition. host is set to null so the stop
        // in onDestroy does nothing afterwards.
        DisposableEffect(Unit) { HostDisposableResult(this@LinkActivity, app) }

        Column(Modifier.fillMaxSize().background(t.bg).safeScreen(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth().background(t.panel).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("AMNI LINK · HOST", color = t.acc, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(if (live.value) "LIVE" else "WAITING", color = if (live.value) t.acc else t.dim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Text(hostStatus.value, Modifier.weight(1f), color = t.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                Text("EXIT", Modifier.clickable { finish() }.padding(8.dp), color = t.acc, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Dashboard(
                    apps = apps.value, cfg = config.value, state = driveState.value, passenger = passenger.value,
                    theme = theme, location = location, weather = weather.value,
                    tileStore = app.tileStore, reportStore = app.reportStore, rearAvailable = controller.rearDisplayId() != null,
                    onLaunch = HostGateLauncher(controller, config, driveState),
                    onConfirmPassenger = ConfirmPassengerAction(controller),
                    onToggleGate = { scope.launch { toggleDriverGate(controller, config) } },
                    onToggleWeather = { on: Boolean -> scope.launch { setWeatherEnabled(app, on) } },
                    onOpenTutorial = { startActivity(Intent(this@LinkActivity, MainActivity::class.java).putExtra(MainActivity.EXTRA_TUTORIAL, true)) },
                    onOpenSettings = { startActivity(Intent(this@LinkActivity, SettingsActivity::class.java)) },
                    onLaunchRear = HostRearLauncher(controller),
                    onLayoutChange = { v: TileLayout -> scope.launch { setTileLayout(app, v) } },
                )
            }
        }
    }

    /* ---------- RECEIVER: discover the host, render to fullscreen ---------- */

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    private fun RecvScreen() {
        val t = LocalAmni.current
        val status = remember { mutableStateOf("RECV · ready") }
        val frame = remember { mutableStateOf<Bitmap?>(null) }
        val linked = remember { mutableStateOf(false) }
        // LinkDiscovery (created in onCreate) streams the live host list into
        // this state so the receiver shows a pick-a-host list. Manual entry
        // stays as the fallback.
        val peers = remember { mutableStateOf<List<LinkDiscovery.Peer>>(emptyList()) }
        val input = remember { mutableStateOf("") }
        // Filled by onSizeChanged once the full-screen box is laid out.
        val boxSize = remember { mutableStateOf(IntSize(1, 1)) }
        // Where EXIT lies in that box, from its onGloballyPositioned.
        val exitBounds = remember { mutableStateOf(Rect.Zero) }

        DisposableEffect(Unit) {
            // Browse the network for hosts once, on entering the receiver screen; each peer is
            // reported once (LinkDiscovery.browse calls onPeer per resolved service).
            discovery?.browse(
                onPeer = RecvScreenPeerCallback(this@LinkActivity, peers),
                onStatus = RecvStatusCallback(this@LinkActivity, status),
            )
            // Stops the receiver and discovery, and recycles the frame.
            RecvScreenDisposable(this@LinkActivity, frame)
        }

        Column(
            Modifier.fillMaxSize().background(Color.Black),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            if (!linked.value) {
                // Status + connect overlay
                Column(Modifier.fillMaxSize().background(t.bg).safeScreen().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    Text("AMNI LINK · RECEIVER", color = t.acc, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Text(status.value, color = t.soft, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Text("Hosts on this network", color = t.dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Pick-a-host list. Tapping a row connects to that host directly.
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = RecvScreenPeerList(peers, t, this@LinkActivity, status, frame, linked))
                    // Manual fallback — enter the host IP if discovery finds nothing.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(input.value, RecvScreenManualHostChange(input), Modifier.weight(1f), label = { Text("Host IP") }, singleLine = true)
                        Text("CONNECT", Modifier.clip(RoundedCornerShape(10.dp)).background(t.acc).clickable(onClick = RecvScreenManualConnect(input, this@LinkActivity, status, frame, linked)).padding(horizontal = 14.dp, vertical = 12.dp), color = Color.Black, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                    Text("BACK", Modifier.clickable { finish() }, color = t.acc)
                }
            } else {
                // FULL-SCREEN cockpit: the streamed host UI occupying the entire glass
                Box(
                    Modifier.fillMaxSize().onSizeChanged(RecvScreenBoxSize(boxSize))
                        .pointerInteropFilter { ev ->
                            // A gesture that starts on EXIT is refused, so it is EXIT's tap and not the host's.
                            if (ev.actionMasked == MotionEvent.ACTION_DOWN && exitBounds.value.contains(Offset(ev.x, ev.y))) return@pointerInteropFilter false
                            val w = boxSize.value.width.coerceAtLeast(1).toFloat()
                            val h = boxSize.value.height.coerceAtLeast(1).toFloat()
                            // The frame is drawn with ContentScale.Fit, centred in the box, so the
                            // touch is sent as a fraction of the drawn frame, clamped to 0..1.
                            // Example: a 1920x720 frame in a 1280x720 box is drawn 1280x480 at
                            // y 120, so a touch at (640, 240) becomes (0.5, 0.25). A drag past
                            // the edge or into the bars stays pinned at 0 or 1.
                            val fw = frame.value?.width?.toFloat() ?: w; val fh = frame.value?.height?.toFloat() ?: h
                            val fit = minOf(w / fw, h / fh); val dw = fw * fit; val dh = fh * fit
                            val nx = ((ev.x - (w - dw) / 2f) / dw).coerceIn(0f, 1f); val ny = ((ev.y - (h - dh) / 2f) / dh).coerceIn(0f, 1f)
                            // Touch codes sent to the host: 0 down, 1 move, 2 up, 3 other.
                            val action = when (ev.actionMasked) {
                                MotionEvent.ACTION_DOWN -> 0; MotionEvent.ACTION_MOVE -> 1
                                // A secondary finger lifting maps to 2, the same as the last
                                // finger up. ACTION_POINTER_DOWN and ACTION_CANCEL fall into 3.
                                // Coordinates are always those of the event's first pointer.
                                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> 2; else -> 3
                            }
                            // Returning true claims every other gesture's events for this filter.
                            receiver?.sendTouch(action, nx, ny); true
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (frame.value != null) {
                        // Fit keeps the frame's aspect ratio. Any spare space shows the black
                        // background.
                        Image(frame.value!!.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    } else Text(status.value, Modifier.align(Alignment.Center), color = Color.White, fontFamily = FontFamily.Monospace)
                    Text("LIVE  ${status.value}", Modifier.align(Alignment.TopStart).padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.5f)).padding(6.dp), color = t.acc, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Explicit exit for the head unit, so the cockpit can be left
                    // even while the system bars are hidden.
                    Text(
                        "EXIT",
                        Modifier.align(Alignment.TopEnd).padding(8.dp)
                            .onGloballyPositioned { exitBounds.value = it.boundsInParent() }
                            .clickable { finish() }
                            .background(Color.Black.copy(alpha = 0.5f)).padding(6.dp),
                        color = t.acc, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }

    // Replaces any running receiver with a new one connected to the given host.
    internal fun startRecv(
        status: MutableState<String>,
        frame: MutableState<Bitmap?>,
        linked: MutableState<Boolean>,
        address: String,
        port: Int = LinkProto.PORT,
    ) {
        // The previous receiver is stopped before a new one replaces it, so only one
        // connection is live at a time.
        receiver?.stop()
        val rx = LinkReceiver()
        rx.status = RecvStatusCallback(this, status)
        rx.onFrame = RecvFrameCallback(this, frame)
        // Flip to the full-screen view when the stream is ready.
        rx.connected = RecvLinkedCallback(this, linked)
        rx.connect(address, port)
        receiver = rx
    }

    /**
     * Head-unit fullscreen: hide the status+navigation bars and let the user pull
     * them back with a swipe from the edge. Called only when the persisted
     * huFullscreen pref is on — see [huMode].
     */
    private fun applyImmersive() {
        val ctl = WindowInsetsControllerCompat(window, window.decorView)
        // Hidden bars can be pulled back with an edge swipe and hide again on their own.
        ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctl.hide(WindowInsetsCompat.Type.systemBars())
    }

    /** Re-assert immersive whenever the window regains focus. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain because bars shown while focus was elsewhere may otherwise
        // stay visible.
        if (hasFocus && huMode) applyImmersive()
    }

    override fun onDestroy() {
        // Final cleanup for whichever role ran. Each field may be null, for example on the pick
        // screen where no host or receiver was created.
        host?.stop(); receiver?.stop(); discovery?.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key. Its value must be one of the ROLE_ constants below.
         */
        const val EXTRA_ROLE = "role"
        const val ROLE_PICK = "pick"
        const val ROLE_HOST = "host"
        const val ROLE_RECV = "recv"

        // State accessors used by the host session and the receiver callbacks.
        internal fun hostConfig(s: State<DriveConfig>): DriveConfig = s.value
        internal fun hostDriveState(s: State<DriveState>): DriveState = s.value
        internal fun setHostApps(s: MutableState<List<AppEntry>>, v: List<AppEntry>) { s.value = v }
        internal fun setHostStatus(s: MutableState<String>, v: String) { s.value = v }
        internal fun setHostLinked(s: MutableState<Boolean>, v: Boolean) { s.value = v }
        internal fun setHostWeather(s: MutableState<WeatherNow?>, v: WeatherNow) { s.value = v }
        internal fun recvFrame(s: MutableState<Bitmap?>): Bitmap? = s.value
        internal fun setRecvFrame(s: MutableState<Bitmap?>, v: Bitmap) { s.value = v }
        internal fun setRecvLinked(s: MutableState<Boolean>, v: Boolean) { s.value = v }
        internal fun setRecvStatus(s: MutableState<String>, v: String) { s.value = v }
    }
}

/**
 * Central-host session (runs from the composition coroutine):
 *
 *  1. load the app list for the launcher grid;
 *  2. start location tracking;
 *  3. start the link host with status and client callbacks, capturing
 *     the activity's content view;
 *  4. advertise the host through discovery;
 *  5. refresh the weather every 15 minutes once a location fix exists.
 */
suspend fun hostSession(
    controller: DriveController,
    app: AmniDriveApp,
    activity: LinkActivity,
    appsState: MutableState<List<AppEntry>>,
    statusState: MutableState<String>,
    linkedState: MutableState<Boolean>,
    weatherState: MutableState<WeatherNow?>,
) {
    LinkActivity.setHostApps(appsState, controller.apps())
    app.tracker.start()
    // Callbacks are set before start, so events raised during start are not missed.
    val host = LinkHost().apply {
        status = { s -> activity.runOnUiThread { LinkActivity.setHostStatus(statusState, s) } }
        onClient = { c -> activity.runOnUiThread { LinkActivity.setHostLinked(linkedState, c) } }
    }
    // The content view is looked up when the host calls this lambda, not now.
    host.start { activity.window.decorView.findViewById<View>(android.R.id.content) }
    // Kept on the activity so HostDisposableResult can stop it on dispose.
    activity.host = host
    // Advertise the host so clients can discover it.
    activity.discovery?.advertise { s ->
        activity.runOnUiThread { LinkActivity.setHostStatus(statusState, s) }
    }
    // 15-min weather refresh. Waits for a location fix (polling every 5 s);
    // a failed fetch (null) leaves the last WeatherNow standing.
    while (true) {
        val fix = app.tracker.location.value
        if (fix == null) { delay(5_000); continue }
        val now = WeatherService.fetch(fix.latitude, fix.longitude)
        if (now != null) LinkActivity.setHostWeather(weatherState, now)
        // The loop ends only when the coroutine is cancelled.
        delay(900_000)
    }
}

/**
 * Central-host launch path: the controller's gate decides, from the
 * current config, drive state and passenger flag, whether the app may launch.
 */
internal class HostGateLauncher(
    private val controller: DriveController,
    private val cfgState: State<DriveConfig>,
    private val driveState: State<DriveState>,
) : (AppEntry) -> GateDecision {
    /**
     * Reads the two states and the controller's own passenger flag on every launch, so the gate
     * sees current values, not those present when this launcher was built.
     */
    override fun invoke(e: AppEntry): GateDecision =
        controller.onLaunch(
            e,
            LinkActivity.hostConfig(cfgState),
            LinkActivity.hostDriveState(driveState),
            controller.passengerConfirmed.value,
        )
}

/** Central-host rear launch: the "launch rear" tile forwards to the
 *  controller's rear launch. */
internal class HostRearLauncher(
    private val controller: DriveController,
) : (AppEntry) -> Unit {
    override fun invoke(e: AppEntry) {
        // No gate decision comes back here; rear launch returns nothing.
        controller.launchRear(e)
    }
}

/** onDispose result: stops the link host, discovery and location tracking. */
internal class HostDisposableResult(
    private val activity: LinkActivity,
    private val app: AmniDriveApp,
) : DisposableEffectResult {
    override fun dispose() {
        // Stopped before the reference is cleared; discovery and tracking stop even when no host
        // was set.
        activity.host?.stop()
        activity.host = null
        activity.discovery?.stop()
        app.tracker.stop()
    }
}

/** Live receive-side frame; recycles the frame it replaces. */
internal class RecvFrameCallback(
    private val activity: LinkActivity,
    private val frameState: MutableState<Bitmap?>,
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        activity.runOnUiThread {
            val old = LinkActivity.recvFrame(frameState)
            LinkActivity.setRecvFrame(frameState, bmp)
            // Recycled only after the new frame is set, so the state never holds a recycled
            // bitmap.
            old?.recycle()
        }
    }
}

/** Receive-side link state (hopped onto the UI thread). */
internal class RecvLinkedCallback(
    private val activity: LinkActivity,
    private val linkedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Callers may be off the UI thread; state is written on it.
        activity.runOnUiThread { LinkActivity.setRecvLinked(linkedState, v) }
    }
}

/** Live receive-side status (hopped onto the UI thread). */
internal class RecvStatusCallback(
    private val activity: LinkActivity,
    private val statusState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        // Callers may be off the UI thread; state is written on it.
        activity.runOnUiThread { LinkActivity.setRecvStatus(statusState, s) }
    }
}

// Stores the box's measured size.
internal class RecvScreenBoxSize(
    private val boxSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    /**
     * Keeps only the latest measured size, overwriting earlier ones.
     */
    override fun invoke(it: IntSize) { boxSize.value = it }
}

// onDispose → stop the receiver, discovery, recycle the frame bitmap.
class RecvScreenDisposable(
    private val activity: LinkActivity,
    private val frame: MutableState<Bitmap?>,
) : DisposableEffectResult {
    /**
     * Receiver is stopped and cleared; discovery is only stopped.
     */
    override fun dispose() {
        activity.receiver?.stop()
        activity.receiver = null
        activity.discovery?.stop()
        // Recycled bitmap pixels are freed and must not be drawn again.
        frame.value?.recycle()
    }
}

// Manual connect to the typed host (default port).
internal class RecvScreenManualConnect(
    private val manualHost: MutableState<String>,
    private val activity: LinkActivity,
    private val status: MutableState<String>,
    private val frame: MutableState<Bitmap?>,
    private val linked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Trimming drops stray spaces from typed or pasted hosts.
        val h = manualHost.value.trim()
        // Blank input does nothing; with no port given, startRecv's default applies.
        if (h.isNotEmpty()) activity.startRecv(status, frame, linked, h)
    }
}

// Manual host field typing.
internal class RecvScreenManualHostChange(
    private val manualHost: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores text untrimmed; trimming happens only at connect.
     */
    override fun invoke(it: String) { manualHost.value = it }
}

// LinkDiscovery peer found → add to list (UI thread, de-duped by host).
internal class RecvScreenPeerCallback(
    private val activity: LinkActivity,
    private val peers: MutableState<List<LinkDiscovery.Peer>>,
) : (LinkDiscovery.Peer) -> Unit {
    /**
     * Posted to the UI thread, so this read-check-write on the list never interleaves with another
     * found peer.
     */
    override fun invoke(peer: LinkDiscovery.Peer) = activity.runOnUiThread {
        // Dedup is by host only: a second port on a known host is dropped.
        if (peers.value.none { it.host == peer.host }) peers.value = peers.value + peer
    }
}

// Discovered peers; tapping a row starts receiving from that host.
internal class RecvScreenPeerList(
    private val peers: MutableState<List<LinkDiscovery.Peer>>,
    private val palette: AmniPalette,
    private val activity: LinkActivity,
    private val status: MutableState<String>,
    private val frame: MutableState<Bitmap?>,
    private val linked: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by list position. Modifier order matters: clip comes before background
        // and clickable, so the fill and tap ripple stay inside the rounded corners. Padding comes
        // last, so it sits inside the tap area. A tap connects using this peer's advertised port.
        lazyColumn.items(peers.value) { peer ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.panel2)
                    .clickable { activity.startRecv(status, frame, linked, peer.host, peer.port) }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight with fill false lets a long name shrink and wrap, while a short name
                // keeps its own width.
                Text(
                    peer.name,
                    color = palette.ink,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(end = 8.dp),
                )
                // Unweighted, so it is measured first and host:port always fits in full.
                Text(
                    "${peer.host}:${peer.port}",
                    color = palette.acc,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/** Confirm the passenger. */
internal class ConfirmPassengerAction(
    private val controller: DriveController,
) : () -> Unit {
    override fun invoke() {
        // Takes no input; confirming is left entirely to the controller.
        controller.confirmPassenger()
    }
}

/**
 * Settings: persist the launcher-grid tile layout in the theme store.
 */
suspend fun setTileLayout(app: AmniDriveApp, v: TileLayout) {
    // Suspends while the theme store writes, so call from a coroutine.
    app.themeStore.setTileLayout(v)
}

/**
 * Toggle the weather tile.
 */
suspend fun setWeatherEnabled(app: AmniDriveApp, v: Boolean) {
    // Persisted in the theme store; true shows the tile.
    app.themeStore.setWeather(v)
}

/**
 * Toggle the driver gate: sets it to the opposite of the current config.
 */
suspend fun toggleDriverGate(
    controller: DriveController,
    cfgState: State<DriveConfig>,
) {
    // The new value is the opposite of the config state's current flag.
    val gate = !LinkActivity.hostConfig(cfgState).driverGateEnabled
    controller.setDriverGate(gate)
}
