package com.lordavex.drive.launcher

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shows real apps inside car panels. Each panel gets a VirtualDisplay; Angel, reached over the
 * shell's local socket (or a loopback TCP fallback), launches apps onto that display and receives
 * the panel's touch and key input for it.
 */
object CarApps {

    private const val TAG = "Amni.Apps"

    // Car panel slot names.
    const val MEDIA = "media"
    const val MAP = "map"

    /** One shown-app slot. */
    class Slot(val name: String) {
        var pkg: String? = null
        var vd: VirtualDisplay? = null
        var w = 0
        var h = 0
        // The panel's screen rect [left, top, right, bottom], so touches route by area.
        var area: IntArray? = null
        // Whether the virtual display is currently attached to a live surface.
        var attached = false
    }

    // Loopback port of Angel's TCP fallback; tests point it at a stand-in.
    var shellPort = 37717

    private val slots = HashMap<String, Slot>()
    private var touched: Slot? = null

    // Single-threaded IO queue: socket connect and every write happen off the UI thread.
    private val io = java.util.concurrent.Executors.newSingleThreadExecutor()
    private var sock: java.io.Closeable? = null
    private var out: java.io.DataOutputStream? = null
    private var inp: java.io.DataInputStream? = null

    /** The Angel link is up (so drawing/launching actually works). */
    val ready = MutableStateFlow(false)

    /** Which of the shown-app panels currently hold an app: slot name → package. */
    val shown = MutableStateFlow<Map<String, String>>(emptyMap())

    private fun slot(name: String) = slots.getOrPut(name) { Slot(name) }

    /** Eagerly connect Angel's control socket (off-thread). */
    fun probe() { io.execute { link() } }

    // Must be called on [io]. Connects once and caches the link.
    private fun link(): Boolean {
        // A cached link is reused without checking it. Only a failed write in tx clears it.
        if (sock != null && out != null) { ready.value = true; return true }
        var ok = runCatching {
            val s = android.net.LocalSocket()
            try { s.connect(android.net.LocalSocketAddress("amni-drive-shell", android.net.LocalSocketAddress.Namespace.ABSTRACT)) }
            catch (e: Exception) { runCatching { s.close() }; throw e }
            sock = s; out = java.io.DataOutputStream(s.getOutputStream().buffered()); inp = java.io.DataInputStream(s.getInputStream()); true
        }.getOrDefault(false)
        // Fall back to a TCP socket on loopback when the abstract socket is not reachable.
        if (!ok) ok = runCatching {
            val s = java.net.Socket()
            // Gives up on the loopback connect after 700 ms.
            s.connect(java.net.InetSocketAddress("127.0.0.1", shellPort), 700)
            s.tcpNoDelay = true
            sock = s; out = java.io.DataOutputStream(s.getOutputStream().buffered()); inp = java.io.DataInputStream(s.getInputStream()); true
        }.getOrDefault(false)
        if (!ok) { sock = null; out = null }
        ready.value = ok; return ok
    }

    // Send one framed message. Off-thread; on wire failure drop the link so the next call reconnects.
    private fun tx(op: (java.io.DataOutputStream) -> Unit) = io.execute {
        if (!link()) return@execute
        runCatching { out?.let { op(it); it.flush() } }
            .onFailure { Log.w(TAG, "angel link lost: ${it.message}"); runCatching { sock?.close() }; sock = null; out = null; ready.value = false }
    }

    /** Assign a package to a panel and launch it there if the panel's display is attached. */
    fun open(ctx: Context, name: String, pkg: String) {
        val s = slot(name)
        // Captured before s.pkg is overwritten. Reopening the same package launches it without
        // resetting its task to root.
        val sameApk = s.pkg == pkg
        // A package with no launch intent returns before the slot or the shown map change.
        val comp = ctx.packageManager.getLaunchIntentForPackage(pkg)?.component?.flattenToShortString() ?: return
        s.pkg = pkg
        // A new map makes the StateFlow emit. Reassigning the same package gives an equal map and
        // emits nothing.
        shown.value = shown.value + (name to pkg)
        if (s.vd != null && s.attached) start(s, comp, !sameApk)
    }

    // Tell Angel to launch a component onto a panel display and log its reply.
    private fun start(s: Slot, comp: String, resetToRoot: Boolean) {
        val vd = s.vd ?: return
        val dispId = vd.display?.displayId ?: return
        // Opcode 1 carries display id, component and reset flag. The reply is read inside the same
        // io task, so later messages wait until Angel answers, and a failed read drops the link.
        tx { o -> o.writeInt(1); o.writeInt(dispId); o.writeUTF(comp); o.writeBoolean(resetToRoot); o.flush()
            val r = inp?.readUTF()?.trim()?.takeLast(160)
            Log.i(TAG, "start $comp on ${s.name}#$dispId: $r") }
    }

    /** Clear a panel's app and remove it from the shown map. */
    fun close(name: String) { slot(name).pkg = null; shown.value = shown.value - name }

    /** Attach a panel's drawing surface to its virtual display, creating or resizing the display
     *  as needed; a missing or invalid surface detaches the display instead. */
    fun surface(ctx: Context, name: String, surface: Surface?, w: Int, h: Int, dpi: Int) {
        val s = slot(name)
        // A zero or negative size is handled like a lost surface.
        if (surface == null || !surface.isValid || w <= 0 || h <= 0) {
            // Surface is gone: detach the display from it.
            runCatching { s.vd?.surface = null }
            s.area = null
            s.attached = false
            return
        }
        // Capture previous state before the throwing VirtualDisplay calls can change it.
        val wasDetached = s.vd == null || !s.attached
        // Scale the host dpi down by 22% and clamp it into 180..320.
        val d = (dpi * 0.78f).toInt().coerceIn(180, 320)
        // A host dpi of 480 gives 374, clamped to 320. A dpi of 160 gives 124, raised to 180.
        runCatching {
            val v = s.vd
            if (v != null) {
                // A dpi change alone does not resize an existing display.
                if (s.w != w || s.h != h) v.resize(w, h, d)   // keep the existing display and its apps
                v.surface = surface
            } else {
                val dm = ctx.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                s.vd = dm.createVirtualDisplay("AmniDrivePanel-$name", w, h, d, surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY)
            }
        }.onFailure { Log.w(TAG, "panel $name failed: ${it.message}") }
        s.w = w; s.h = h
        s.attached = s.vd != null
        Log.i(TAG, "panel $name ${w}x$h@$d display=${s.vd?.display?.displayId}")
        // Relaunch the assigned app when the display has just been (re)attached.
        if (wasDetached && s.attached) s.pkg?.let { pkg ->
            ctx.packageManager.getLaunchIntentForPackage(pkg)?.component
                ?.flattenToShortString()?.let { start(s, it, resetToRoot = true) }
        }
    }

    /** Note a panel's in-window rect so touches land on the right slot. */
    fun area(name: String, a: IntArray?) { slot(name).area = a }

    // Pick the panel whose area holds the touch, with an attached display and Angel ready.
    fun pick(ev: MotionEvent): Boolean {
        // When areas overlap, the first match in HashMap order wins, and that order is not
        // defined.
        touched = slots.values.firstOrNull {
            val a = it.area
            // Left and top edges count as inside; right and bottom edges do not.
            a != null && ev.x >= a[0] && ev.x < a[2] && ev.y >= a[1] && ev.y < a[3] &&
                it.vd != null && it.attached && ready.value
        }
        return touched != null
    }

    /** Forward a touch to the picked panel's display, relative to the panel's area. */
    fun touch(ev: MotionEvent) {
        // Uses the slot from the last pick. If that pick found nothing, the touch is ignored.
        touched?.let { t ->
            val a = t.area ?: return; val d = t.vd?.display?.displayId ?: return; val action = ev.actionMasked
            val x = ev.x - a[0]; val y = ev.y - a[1]
            // Opcode 2 sends coordinates relative to the panel, e.g. a touch at (340, 210) in an
            // area starting at (100, 50) is sent as (240, 160).
            tx { it.writeInt(2); it.writeInt(d); it.writeInt(action); it.writeFloat(x); it.writeFloat(y) }
        }
    }

    /**
     * Returns false when the panel has no display or the link is down. True means queued, not
     * delivered.
     */
    fun key(name: String, ev: android.view.KeyEvent): Boolean {
        val s = slot(name)
        val display = s.vd?.display?.displayId ?: return false
        if (!ready.value) return false
        val code = ev.keyCode
        val action = ev.action
        tx {
            it.writeInt(3); it.writeInt(display); it.writeInt(code); it.writeInt(action)
        }
        return true
    }

    /**
     * The single-threaded io queue keeps the down event ahead of the up event.
     */
    fun sendKeyCode(name: String, code: Int) {
        key(name, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))
        key(name, android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code))
    }

    fun sendText(name: String, text: String) {
        if (text.isEmpty() || !ready.value) return
        val map = android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD)
        // getEvents returns null when the virtual keyboard map cannot produce the text, and then
        // nothing is sent.
        map.getEvents(text.toCharArray())?.forEach { key(name, it) }
    }

    /** Release all panel displays. */
    fun drop() { slots.values.forEach { it.runCatching { vd?.release() }; it.vd = null; it.area = null; it.attached = false } }
}
