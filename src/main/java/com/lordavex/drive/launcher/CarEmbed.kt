package com.lordavex.drive.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.min

// Shows another app's UI on the car display through a bound Messenger service (ACTION): surfaces, touches, keys, text,
// config and location go out over IPC, and the app's GONE / voice / keyboard requests come back to [inbox].
internal object CarEmbed {

    internal val main = Handler(Looper.getMainLooper())
    // All binder IPC runs on one serial worker, never on main. One thread also keeps the sends in order.
    private val ipcThread = HandlerThread("amni-embed-ipc").apply { isDaemon = true; start() }
    private val ipc = Handler(ipcThread.looper)

    // Touch route picked at ACTION_DOWN: 3 app slot, 2 mirrored tile, 1 bound app, 0 our own UI.
    private var target = 0

    const val ACTION = "com.amniscient.DASH_INPUT"
    const val MAP_PKG = "com.amniscient.map"
    private const val TAG = "Amni.Embed"
    private const val HELLO = 1; private const val TOUCH = 2; private const val KEY = 3; private const val SURFACE = 4
    private const val GONE = 5; private const val KB_REQ = 9
    private const val VOICE_REQ = 8
    private const val CONFIG = 10
    private const val LOCATION = 6; private const val TEXT = 7

    // The bound service, its connection and the context it was bound from.
    private var remote: Messenger? = null
    private var conn: ServiceConnection? = null
    private var bound: Context? = null
    // The surface bundle last sent to the service. Owners are (local, frameBundle) in attach order; only non-local (map)
    // surfaces count for [carMap].
    internal var frame: Bundle? = null
    private val owners = LinkedHashMap<Surface, Pair<Boolean, Bundle>>()
    // Merged config, replayed to every freshly bound service.
    internal var latestConfig: Bundle? = null
    // Latest car location, retained and replayed to a freshly bound service. Forwarding is rate-limited.
    @Volatile internal var latestLoc: Location? = null
    @Volatile private var lastLocSentMs = 0L
    internal var pendingQuery: Bundle? = null
    // The app currently shown on the cluster. [at] is when it took the display: a GONE request arriving within 777 ms of
    // that is ignored.
    data class Shown(val pkg: String, val label: String, val displayId: Int, val at: Long, val front: Boolean = true,
                     val mirror: Boolean = false, val slot: String? = null)
    val shown = MutableStateFlow<Shown?>(null)
    // Pulsed when an app asks for speech (VOICE_REQ). Keyed by uptime so every request is a distinct emission.
    val voicePulse = MutableStateFlow(0L)
    // Pulsed when an app asks for text input (KB_REQ).
    val kbPulse = MutableStateFlow(0L)
    // At least one live surface is a non-local (map) surface.
    val carMap = MutableStateFlow(false)
    // While either is set, touches stay with our own UI.
    @Volatile var overlayBlocking = false
    @Volatile var tileKeyboardBlocking = false

    // Requests coming back from the bound app, handled on the main thread.
    internal val inbox = Messenger(Handler(Looper.getMainLooper()) { m ->
        when (m.what) {
            GONE -> shown.value?.let {
                if (SystemClock.uptimeMillis() - it.at > 777L) { Log.i(TAG, "app asked to go back home"); home() }
            }
            VOICE_REQ -> voicePulse.value = SystemClock.uptimeMillis()
            KB_REQ -> kbPulse.value = SystemClock.uptimeMillis()
        }
        // Every message counts as handled. Other what codes are ignored.
        true
    })

    // Merges a (possibly partial) config push into the retained config and forwards it to a bound service.
    fun sendConfig(b: Bundle) {
        val snap = Bundle(b)
        // Later keys win over retained ones. Retained {a=1, b=2} plus a push of {b=3} gives {a=1,
        // b=3}, but only {b=3} is forwarded to a bound service.
        latestConfig = Bundle(latestConfig ?: Bundle()).apply { putAll(snap) }
        if (remote != null) send(Message.obtain(null, CONFIG).apply { data = Bundle(snap) })
    }

    // Run a search typed on the map tile's keyboard: sent as submitted, with autoGo.
    fun submitSearch(text: String) = sendQuery(text, submit = true, autoGo = true)

    // Search text for the bound app. Also kept as pending and replayed once to the next service that connects.
    fun sendQuery(text: String, submit: Boolean = false, autoGo: Boolean = false) {
        pendingQuery = Bundle().apply { putString("q", text); putBoolean("go", submit); putBoolean("autoGo", autoGo) }
        // The query stays pending after a live send, so the next connection gets it again.
        if (remote != null) send(Message.obtain(null, TEXT).apply { data = Bundle(pendingQuery) })
    }

    // Type text into the bound app, translated through the virtual keyboard's KeyCharacterMap so case and symbols arrive
    // like typed ones.
    fun sendText(text: String) {
        if (text.isEmpty()) return
        // The KCM is loaded and the events built on the ipc thread, not on the caller's.
        ipc.post {
            // getEvents returns null when some character cannot be produced by the virtual
            // keyboard map, and then none of the text is sent.
            val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()) ?: return@post
            for (ev in events) runCatching { remote?.send(Message.obtain(null, KEY).apply { obj = KeyEvent(ev) }) }
        }
    }

    // pkg exposes the ACTION service.
    fun supports(ctx: Context, pkg: String): Boolean =
        runCatching {
            // Disabled services still count as supported.
            ctx.packageManager.resolveService(Intent(ACTION).setPackage(pkg), PackageManager.MATCH_DISABLED_COMPONENTS) != null
        }.getOrDefault(false)

    // s is in front on this display.
    fun up(s: Shown?, displayId: Int?) = s != null && s.front && displayId != null && s.displayId == displayId
    fun on(displayId: Int?): Shown? = shown.value.takeIf { up(it, displayId) }

    // Bring up a package's UI over the cluster. Reuses the bound service when it is already the one for this package on
    // this display, else binds fresh. False so the caller can fall back to launching the component.
    fun open(ctx: Context, entry: AppEntry, displayId: Int): Boolean {
        val s = shown.value
        // A missing connection forces a fresh bind even for the same package and display.
        if (s?.pkg != entry.packageName || s.displayId != displayId || conn == null) {
            if (!bind(ctx.applicationContext, entry.packageName)) return false
        }
        // A fresh timestamp restarts the 777 ms window in which GONE is ignored.
        shown.value = Shown(entry.packageName, entry.label, displayId, SystemClock.uptimeMillis())
        target = 0
        Log.i(TAG, "show ${entry.packageName} on display $displayId")
        return true
    }

    // Mirror a tile's own activity onto the cluster through CarMirror rather than binding a service. False while
    // CarMirror is locked.
    fun mirror(ctx: Context, entry: AppEntry, displayId: Int): Boolean {
        if (CarMirror.locked(ctx)) return false
        shown.value = Shown(entry.packageName, entry.label, displayId, SystemClock.uptimeMillis(), mirror = true)
        target = 0
        CarMirror.open(ctx, entry.packageName)
        Log.i(TAG, "mirror ${entry.packageName} on display $displayId")
        return true
    }

    // Show one of the built-in slot tiles on the cluster; slot names the tile.
    fun slot(pkg: String, label: String, displayId: Int, slot: String) {
        shown.value = Shown(pkg, label, displayId, SystemClock.uptimeMillis(), slot = slot)
        target = 0
    }

    // Bind pkg unless a service is already bound.
    fun attach(ctx: Context, pkg: String) {
        // Another package that is already bound stays bound.
        if (conn == null) bind(ctx.applicationContext, pkg)
    }

    // The map tile left the composition: its keyboard no longer blocks touches, and the session attach() bound is
    // dropped unless a card shown on the cluster still uses it.
    fun detach() {
        tileKeyboardBlocking = false
        if (shown.value == null) unbind()
    }

    // Rebind pkg unconditionally; bind() drops the old session first.
    fun reattach(ctx: Context, pkg: String) {
        bind(ctx.applicationContext, pkg)
    }

    // Installed version code of pkg, 0 when it is not installed.
    fun version(ctx: Context, pkg: String): Long = runCatching { ctx.packageManager.getPackageInfo(pkg, 0).longVersionCode }.getOrDefault(0L)

    // Synthesize a two-finger pinch around the centre of a w x h surface, one event every 17 ms. grow spreads the
    // fingers apart, otherwise they close in.
    fun pinch(w: Int, h: Int, grow: Boolean) {
        val t0 = SystemClock.uptimeMillis()
        // Spread is relative to the short side. For 1920 x 720, near is 50.4 px and far is 216 px
        // from the centre on each side.
        val near = min(w, h) * 0.07f
        val far = min(w, h) * 0.3f
        val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Event number i of the gesture with n pointers, f the progress from start (0) to end (1) spread.
        val ev = { i: Int, action: Int, n: Int, f: Float ->
            val coords = Array(n) { p ->
                MotionEvent.PointerCoords().apply {
                    x = w / 2f + (if (grow) near + (far - near) * f else far - (far - near) * f) * (if (p == 0) -1 else 1)
                    y = h / 2f
                    pressure = 1f
                    size = 1f
                }
            }
            MotionEvent.obtain(t0, t0 + i * 17L, action, n, props.copyOf(n).requireNoNulls(), coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0)
        }
        // 261 / 262: second pointer (index 1) down / up.
        val events = listOf(ev(0, MotionEvent.ACTION_DOWN, 1, 0f), ev(1, 261, 2, 0f)) +
            (1..14).map { ev(it + 1, MotionEvent.ACTION_MOVE, 2, it / 14f) } +
            listOf(ev(16, 262, 2, 1f), ev(17, MotionEvent.ACTION_UP, 1, 1f))
        // Each event is posted at the same offset as its eventTime, so the service sees them at
        // real pace. Each one is recycled once sent or failed.
        events.forEachIndexed { i, e ->
            ipc.postDelayed({
                try { remote?.send(Message.obtain(null, TOUCH).apply { obj = e }) }
                catch (ex: Exception) { Log.w(TAG, "send pinch failed: ${ex.message}") }
                finally { e.recycle() }
            }, i * 17L)
        }
    }

    // Mark pkg as shown full screen on the display, without binding.
    fun full(pkg: String, displayId: Int, mirror: Boolean) {
        // The package name doubles as the label.
        shown.value = Shown(pkg, pkg, displayId, SystemClock.uptimeMillis(), mirror = mirror)
    }

    // Step the launcher face back to the deck without touching the app: it stays bound, only front goes down.
    fun home() {
        shown.value = shown.value?.copy(front = false)
        target = 0
    }

    // Close whatever is shown and drop the session. Map surfaces are forgotten; if local surfaces remain, the map is bound
    // again from the context the old session used.
    fun drop(displayId: Int) {
        shown.value = null
        target = 0
        // With no area, route cannot pick the bound app until area() is called again.
        area = null
        overlayBlocking = false
        tileKeyboardBlocking = false
        CarMirror.area = null
        CarApps.drop()
        // Taken before unbind(), which clears it.
        val mapDisplay = bound
        unbind()
        // Only local surfaces survive a drop. Map surfaces belong to the session being closed.
        owners.values.removeAll { !it.first }
        carMap.value = false
        // The map is rebound only when local surfaces remain and there was a prior bind to take
        // its context from.
        if (owners.isNotEmpty() && mapDisplay != null) bind(mapDisplay, MAP_PKG)
    }

    // Surface up: record it as a frame owner (attach order), then re-pick.
    fun surface(s: android.view.Surface?, w: Int, h: Int, dpi: Int, local: Boolean = false) {
        if (s == null) return
        // Re-insert at the end so attach order is refreshed for an existing surface (LinkedHashMap keeps the old slot on
        // overwrite).
        owners.remove(s)
        owners[s] = local to Bundle().apply { putParcelable("s", s); putInt("w", w); putInt("h", h); putInt("dpi", dpi) }
        pick()
    }

    // Surface down: drop it (if tracked) and re-pick. Releasing an untracked surface is a no-op.
    fun release(s: android.view.Surface?) {
        if (s != null && owners.remove(s) != null) pick()
    }

    // The surface frames go to: the last attached non-local owner, else the last attached owner. null when nobody is
    // attached.
    internal fun current(): Bundle? =
        owners.values.lastOrNull { !it.first }?.second ?: owners.values.lastOrNull()?.second

    // Re-derive the map flag and, when the chosen surface changed, send the new frame (an empty one when none is left).
    private fun pick() {
        carMap.value = owners.values.any { !it.first }
        val next = current()
        // Compared by identity: frame holds the very Bundle stored in owners, so a new instance
        // means the chosen surface changed. With nobody attached this is always true, so each
        // re-pick sends another empty frame.
        if (next == null || next !== frame) {
            // A null surface at 0 x 0, so the service still gets a frame when the last surface
            // goes.
            frame = next ?: Bundle().apply {
                putParcelable("s", null); putInt("w", 0); putInt("h", 0)
            }
            sendFrame()
        }
    }

    // The on-display rect of the bound app, [left, top, right, bottom] in host pixels; null when there is none.
    private var area: IntArray? = null

    fun area(a: IntArray?) {
        area = a
    }

    // Compose content is not reachable by view hit tests, so a touch counts as ours when a clickable semantics node of any
    // Compose root under root contains it. Descends through plain ViewGroups.
    private fun composeRoots(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (v as? ViewGroup)?.let { vg -> (0 until vg.childCount).flatMap { composeRoots(vg.getChildAt(it)) } }.orEmpty()
    /**
     * A failure while reading semantics counts as not ours, so the touch goes to the app.
     */
    private fun ours(root: View, e: MotionEvent) = runCatching {
        composeRoots(root).any { r -> r.semanticsOwner.getAllSemanticsNodes(false)
            .any { n -> n.config.contains(SemanticsActions.OnClick) && n.boundsInRoot.contains(Offset(e.x, e.y)) } }
    }.getOrDefault(false)

    // Per-gesture route, decided at ACTION_DOWN so a gesture never splits: 3 app slot, 2 the mirrored tile, 1 the bound
    // app (unless our own Compose UI has a clickable node there), 0 our own UI.
    fun route(root: View, e: MotionEvent, displayId: Int): Boolean {
        // A blocking overlay or tile keyboard keeps every touch; the latch is cleared so no gesture resumes afterwards.
        if (overlayBlocking || tileKeyboardBlocking) { target = 0; return root.dispatchTouchEvent(e) }
        if (e.actionMasked == MotionEvent.ACTION_DOWN) { val split = CarApps.pick(e)
            // Precedence on down: app slot, then mirror rect, then bound app rect. CarApps.pick is
            // consulted on every down.
            target = when { split -> 3; hit(CarMirror.area, e) -> 2; hit(area, e) && remote != null && !ours(root, e) -> 1; else -> 0 } }
        if (target == 3) { CarApps.touch(e); return true }
        // If the chosen rect was cleared mid-gesture, the rest of the gesture goes to our own UI.
        val r = when (target) { 2 -> CarMirror.area; 1 -> area; else -> null } ?: return root.dispatchTouchEvent(e)
        if (target == 2) CarMirror.touch(e, r[0], r[1]) else touch(e, r[0].toFloat(), r[1].toFloat())
        return true
    }

    /**
     * Left and top edges are inside, right and bottom are outside.
     */
    private fun hit(r: IntArray?, e: MotionEvent) = r != null && e.x >= r[0] && e.x < r[2] && e.y >= r[1] && e.y < r[3]

    // Forward a touch to the bound app as a fresh touchscreen-source finger event shifted by (ox, oy), sent on the ipc
    // thread.
    fun touch(e: MotionEvent, ox: Float = 0f, oy: Float = 0f) {
        // action keeps its pointer index bits, so pointer down and up forward as they are.
        val n = e.pointerCount; val down = e.downTime; val t = e.eventTime; val action = e.action
        // Tool type is forced to finger whatever the source pointer was.
        val props = Array(n) { i -> MotionEvent.PointerProperties().also { e.getPointerProperties(i, it); it.toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Host pixels become app-local. With area left 200 and top 40, a touch at (260, 100)
        // arrives at (60, 60).
        val coords = Array(n) { i -> MotionEvent.PointerCoords().also { e.getPointerCoords(i, it); it.x -= ox; it.y -= oy; it.pressure = 1f; it.size = 0.07f } }
        val clone = MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        // The clone is built here so the caller's event is never read from another thread.
        ipc.post { try { remote?.send(Message.obtain(null, TOUCH).apply { obj = clone }) }
        catch (ex: Exception) { Log.w(TAG, "send TOUCH failed: ${ex.message}") }
        finally { clone.recycle() } }
    }

    // Route a key to what is shown on this display; false if nothing is. Delivery is queued, not waited for.
    fun key(e: KeyEvent, displayId: Int): Boolean {
        // False when nothing is in front on this display.
        val s = on(displayId) ?: return false
        // An app slot handles its own keys.
        s.slot?.let { return CarApps.key(it, e) }
        // A mirrored app takes only Back / Escape, swallowed as a pair; the key-up closes the mirror.
        if (s.mirror) { if (e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_ESCAPE) { if (e.action == KeyEvent.ACTION_UP) CarMirror.back(); return true }; return false }
        send(Message.obtain(null, KEY).apply { obj = KeyEvent(e) })
        return true
    }

    // Synthesize a down+up of keyCode to the bound app over the same KEY path as a physical key.
    fun sendKeyCode(keyCode: Int) {
        val now = SystemClock.uptimeMillis()
        val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM)
        // The up shares downTime with the down and comes 12 ms later.
        val up = KeyEvent(now, now + 12L, KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM)
        send(Message.obtain(null, KEY).apply { obj = down })
        send(Message.obtain(null, KEY).apply { obj = up })
    }

    // Retain the newest car location and forward it to a bound service, at most once every 350 ms.
    fun sendLocation(loc: Location) {
        val copy = Location(loc)
        latestLoc = copy
        val now = SystemClock.uptimeMillis()
        // The copy is retained even when skipped, so a dropped fix only reaches a service on its
        // next bind. Fixes at 0, 200 and 400 ms send at 0 and 400. The clock advances even while
        // nothing is bound.
        if (now - lastLocSentMs < 350L) return
        lastLocSentMs = now
        if (remote != null) send(Message.obtain(null, LOCATION).apply { obj = copy })
    }

    internal fun sendFrame() {
        frame?.let { send(Message.obtain(null, SURFACE).apply { data = Bundle(it) }) }
    }

    // Queue m for the bound service on the ipc thread; failures are only logged.
    internal fun send(m: Message) {
        ipc.post {
            runCatching { remote?.send(m) }
                .onFailure { Log.w(TAG, "send ${m.what} failed: ${it.message}") }
        }
    }

    private fun bind(app: Context, pkg: String): Boolean {
        // Only one connection exists at a time. Queued sends that run after remote is cleared
        // reach no service.
        unbind()
        val c = object : ServiceConnection {
            override fun onServiceConnected(n: ComponentName, b: IBinder) {
                val r = Messenger(b)
                // HELLO goes out directly, before remote is set. The replays below are queued on
                // the ipc thread, so HELLO reaches the app ahead of them, carrying inbox as the
                // reply channel.
                runCatching { r.send(Message.obtain(null, HELLO).apply { replyTo = inbox }) }
                remote = r
                // Adopt the current surface as the frame target for this (re)bound session, then replay the retained
                // config, location and pending query.
                frame = current() ?: frame
                sendFrame()
                latestConfig?.let { send(Message.obtain(null, CONFIG).apply { data = Bundle(it) }) }
                latestLoc?.let { send(Message.obtain(null, LOCATION).apply { obj = Location(it) }) }
                pendingQuery?.let {
                    send(Message.obtain(null, TEXT).apply { data = Bundle(it) })
                    pendingQuery = null
                }
            }
            override fun onServiceDisconnected(n: ComponentName) {
                // Cleared at once so queued sends stop reaching the dead service. UI state is
                // reset on main.
                remote = null
                main.post {
                    // A mirrored card does not depend on the service and stays; anything else is dismissed.
                    val s = shown.value
                    // Anything not mirrored is dismissed, including a null state.
                    if (s == null || !s.mirror) shown.value = null
                    target = 0
                }
            }
            // Rebind on the main thread, unless this binding has already been replaced.
            override fun onBindingDied(n: ComponentName) {
                Log.w(TAG, "binding died $pkg")
                main.post { if (conn === this) reattach(app, pkg) }
            }
            override fun onNullBinding(n: ComponentName) { Log.w(TAG, "null binding $pkg") }
        }
        val ok = runCatching { app.bindService(Intent(ACTION).setPackage(pkg), c, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT or Context.BIND_INCLUDE_CAPABILITIES) }
            .onFailure { Log.w(TAG, "bind $pkg failed: ${it.message}") }.getOrDefault(false)
        // bound is the context unbindService must use, and the one drop() rebinds the map from.
        if (ok) { conn = c; bound = app } else Log.w(TAG, "bind $pkg refused")
        return ok
    }

    private fun unbind() {
        conn?.let { c -> runCatching { bound?.unbindService(c) } }
        // frame is cleared so the next session re-adopts the current surface in
        // onServiceConnected.
        conn = null; bound = null; remote = null; frame = null
        // owners is not cleared here: it tracks surface lifetime, which outlives a rebind.
    }
}
