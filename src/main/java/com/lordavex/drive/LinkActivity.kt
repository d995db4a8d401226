package com.lordavex.drive

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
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
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.link.LinkDiscovery
import com.lordavex.drive.link.LinkHost
import com.lordavex.drive.link.LinkReceiver
import com.lordavex.drive.ui.AmniTheme
import com.lordavex.drive.ui.Dashboard
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.ui.TileLayout
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.ui.localAmni
import com.lordavex.drive.ui.safeScreen
import com.lordavex.drive.weather.WeatherNow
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

    private var host: LinkHost? = null
    private var receiver: LinkReceiver? = null
    /**
     * Written from the lifecycleScope coroutine and read in onWindowFocusChanged. It stays false
     * until the config read finishes, so focus changes before that do not force immersive.
     */
    @Volatile
    private var huMode: Boolean = false   // head-unit: apply persisted fullscreen pref on launch
    private var discovery: LinkDiscovery? = null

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
            // DriveConfig() defaults are shown until the store emits its first value.
            val config by app.configStore.config.collectAsStateWithLifecycle(initialValue = DriveConfig())
            AmniTheme(config.uiTheme) {
                // Any role string other than host or recv shows the pick screen. The
                // keep-screen-on and immersive steps above still run for such a string, since it
                // differs from ROLE_PICK.
                when (role) {
                    ROLE_HOST -> HostScreen(app, config.uiTheme)
                    ROLE_RECV -> RecvScreen()
                    else -> PickScreen()
                }
            }
        }
    }

    /* ---------- pick screen (both devices install the same APK) ---------- */

    @Composable
    private fun PickScreen() {
        val t = localAmni.current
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
        val t = localAmni.current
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
        val t = localAmni.current
        // remember keeps a single controller across recompositions of this screen.
        val controller = remember { DriveController(this@LinkActivity, app.configStore) }
        val config by controller.config.collectAsStateWithLifecycle(initialValue = DriveConfig())
        val driveState by controller.driveState.collectAsStateWithLifecycle(initialValue = DriveState.UNKNOWN)
        val passenger by controller.passengerConfirmed.collectAsStateWithLifecycle()
        val location by app.tracker.location.collectAsStateWithLifecycle()
        var apps by remember { mutableStateOf<List<AppEntry>>(emptyList()) }
        var weather by remember { mutableStateOf<WeatherNow?>(null) }
        val hostStatus = remember { mutableStateOf("HOST · starting") }
        var live by remember { mutableStateOf(false) }

        // Runs once while HostScreen stays in composition. Steps run in order: apps load, then
        // weather (a failure becomes null), and only then does streaming start, so a slow weather
        // call delays the host.
        LaunchedEffect(Unit) {
            apps = controller.loadApps()
            weather = runCatching { app.weather.now() }.getOrNull()
            // Start streaming; status and LIVE flag follow the host's callbacks.
            val h = LinkHost(this@LinkActivity)
            // Callbacks post through runOnUiThread so that Compose state is only written on the
            // main thread.
            h.status = { s -> runOnUiThread { hostStatus.value = s } }
            h.connected = { on -> runOnUiThread { live = on } }
            h.start()
            // host is assigned only after start(), so a dispose before this point has nothing to
            // stop.
            host = h
        }

        DisposableEffect(Unit) {
            // Stops streaming when HostScreen leaves composition. host is set to null so the stop
            // in onDestroy does nothing afterwards.
            onDispose { host?.stop(); host = null }
        }

        Column(Modifier.fillMaxSize().background(t.bg).safeScreen(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth().background(t.panel).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("AMNI LINK · HOST", color = t.acc, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(if (live) "LIVE" else "WAITING", color = if (live) t.acc else t.dim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Text(hostStatus.value, Modifier.weight(1f), color = t.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                Text("EXIT", Modifier.clickable { finish() }.padding(8.dp), color = t.acc, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Dashboard(
                    apps, config, driveState, passenger, theme, location, weather,
                    app.tileStore, app.reportStore, controller.rearDisplayId() != null,
                    { entry: AppEntry -> controller.launch(entry, config, driveState, passenger) },
                    { controller.exit() },
                    { lifecycleScope.launch {
                        // Toggles from the config captured at the last recomposition.
                        controller.setParkWhileStationary(!config.parkWhileStationary)
                    } },
                    { on: Boolean -> lifecycleScope.launch { app.configStore.setHuFullscreen(on) } },
                    { controller.setDrawOverApps(true) },
                    { startActivity(Intent(this@LinkActivity, SettingsActivity::class.java)) },
                    onLayoutChange = { v: TileLayout -> lifecycleScope.launch { app.tileStore.editLayout { _ -> v } } },
                )
            }
        }
    }

    /* ---------- RECEIVER: discover the host, render to fullscreen ---------- */

    @Composable
    private fun RecvScreen() {
        val t = localAmni.current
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

        // Replaces any running receiver with a new one connected to the given host.
        fun startRecv(address: String, port: Int = 17321) {
            // The previous receiver is stopped before a new one replaces it, so only one
            // connection is live at a time.
            receiver?.stop()
            val rx = LinkReceiver()
            rx.status = { s -> runOnUiThread { status.value = s } }
            rx.onFrame = { bmp -> runOnUiThread { frame.value = bmp } }
            rx.connected = { ready -> runOnUiThread { linked.value = ready } }
            rx.connect(address, port)
            receiver = rx
        }

        DisposableEffect(Unit) {
            // This receiver is never connected; it only fills the receiver slot so the dispose and
            // destroy paths have something to stop. startRecv stops it and installs a connected
            // one.
            val rx = LinkReceiver()
            rx.status = { s -> runOnUiThread { status.value = s } }
            rx.onFrame = { bmp -> runOnUiThread { frame.value = bmp } }
            // Flip to the full-screen view when the stream is ready.
            rx.connected = { ready -> runOnUiThread { linked.value = ready } }
            receiver = rx
            // Browse the network for hosts once, on entering the receiver screen.
            discovery?.browse(
                onPeers = { list -> runOnUiThread { peers.value = list } },
                onStatus = { s -> runOnUiThread { status.value = "NSD · $s" } },
            )
            // Clearing the frame stops a stale bitmap from appearing if the screen is composed
            // again.
            onDispose { receiver?.stop(); receiver = null; frame.value = null }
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
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Rows are keyed by address, so each peer in the list must have a distinct
                        // address. LazyColumn rejects duplicate keys.
                        items(peers.value, key = { it.address }) { peer ->
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(t.panel2).border(1.dp, t.line, RoundedCornerShape(12.dp))
                                    .clickable {
                                        startRecv(peer.address)
                                    }
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(peer.name, color = t.acc, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                    Text(peer.address + ":" + peer.port, color = t.soft, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                                }
                                Text("TAP", color = t.acc, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                    // Manual fallback — enter the host IP if discovery finds nothing.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), label = { Text("Host IP") }, singleLine = true)
                        Text("CONNECT", Modifier.clip(RoundedCornerShape(10.dp)).background(t.acc).clickable {
                            startRecv(input.value)
                        }.padding(horizontal = 14.dp, vertical = 12.dp), color = Color.Black, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                    Text("BACK", Modifier.clickable { finish() }, color = t.acc)
                }
            } else {
                // FULL-SCREEN cockpit: the streamed host UI occupying the entire glass
                Box(
                    Modifier.fillMaxSize().onSizeChanged { boxSize.value = it }
                        .pointerInteropFilter { ev ->
                            val w = boxSize.value.width.coerceAtLeast(1).toFloat()
                            val h = boxSize.value.height.coerceAtLeast(1).toFloat()
                            // Touch is sent as a fraction of the box, clamped to 0..1. Example: in
                            // a 1280x720 box, a touch at (640, 180) becomes (0.5, 0.25). A drag
                            // past the edge stays pinned at 0 or 1.
                            val nx = (ev.x / w).coerceIn(0f, 1f); val ny = (ev.y / h).coerceIn(0f, 1f)
                            // Touch codes sent to the host: 0 down, 1 move, 2 up, 3 other.
                            val action = when (ev.actionMasked) {
                                MotionEvent.ACTION_DOWN -> 0; MotionEvent.ACTION_MOVE -> 1
                                // A secondary finger lifting maps to 2, the same as the last
                                // finger up. ACTION_POINTER_DOWN and ACTION_CANCEL fall into 3.
                                // Coordinates are always those of the event's first pointer.
                                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> 2; else -> 3
                            }
                            // Returning true claims every event of the gesture for this filter.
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
                            .clickable { finish() }
                            .background(Color.Black.copy(alpha = 0.5f)).padding(6.dp),
                        color = t.acc, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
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
    }
}
