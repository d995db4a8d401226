/*
 * Mirrors a chosen phone app onto a car-side Surface and sends car touches back to the phone. open
 * records the package and either launches it or starts MirrorGrant. The consent result reaches
 * granted through MirrorService, which stores the MediaProjection and launches the waiting
 * package. Both surface and granted call frame, so the VirtualDisplay is built once a projection
 * and a Surface both exist, whichever arrives first. touch scales car coordinates to phone pixels
 * and hands each finished stroke to MirrorTouch. stop, or the projection's own onStop, runs drop
 * to release the capture.
 */
package com.lordavex.drive.launcher

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.MotionEvent
import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow

/** Shows a phone app on the car screen. MediaProjection captures the
 *  phone's screen into a VirtualDisplay drawn onto the car's surface;
 *  MirrorTouch sends the car's gestures back through the
 *  Accessibility service. */
object CarMirror {

    private const val TAG = "Amni.Mirror"

    /** Package of the app in the car, null = closed. */
    val pkg = MutableStateFlow<String?>(null)
    /** Projection granted + capture running. */
    val live = MutableStateFlow(false)
    /** Phone screen aspect (w/h). 0.5 until measured. */
    val aspect = MutableStateFlow(0.5f)

    /**
     * Application context saved by open. frame, touch and the rotation listener do nothing while
     * it is null, so open must run before them.
     */
    private var app: Context? = null
    private var projection: MediaProjection? = null
    private var vd: VirtualDisplay? = null
    private var surface: Surface? = null
    @Volatile var area: IntArray? = null
    /** Torn down (Home / BACK). */
    @Volatile var closed = false
    /**
     * Car surface size in pixels, set by surface(). While either value is 0, touch ignores every
     * event.
     */
    private var sw = 0; private var sh = 0
    private val main = Handler(Looper.getMainLooper())
    private var pending: String? = null   // pkg awaiting the projection grant
    /**
     * Points of the stroke in progress, in phone pixels. The list is filled from ACTION_DOWN to
     * ACTION_UP and reused for each gesture.
     */
    private val pts = ArrayList<FloatArray>()
    /**
     * eventTime of the last ACTION_DOWN, used to time the stroke.
     */
    private var downAt = 0L

    /** Real metrics of the phone's default display. */
    private fun phone(ctx: Context): DisplayMetrics =
        DisplayMetrics().also {
            (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(it)
        }

    private fun measure(ctx: Context) {
        val m = phone(ctx)
        // Width over height of the real phone screen, for example 1080 / 2400 = 0.45. Height is
        // floored at 1, so a zero reading cannot divide by zero.
        aspect.value = m.widthPixels.toFloat() / m.heightPixels.coerceAtLeast(1)
    }

    /**
     * Re-measures aspect whenever the default display changes, such as on rotation. It is
     * registered in granted and removed in drop.
     */
    private val rotation = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            if (displayId == Display.DEFAULT_DISPLAY) app?.let { measure(it) }
        }
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    fun locked(ctx: Context): Boolean =
        (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /** Accessibility enabled = strokes are LIVE. */
    fun touchReady(): Boolean = MirrorTouch.me != null

    /** With WRITE_SECURE_SETTINGS, enables this app's accessibility and
        notification listener services. Only writes when missing. */
    fun setup(ctx: Context) {
        // Without this permission nothing is written, and the services must be switched on by
        // hand.
        if (ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=
            PackageManager.PERMISSION_GRANTED) return
        val cr = ctx.contentResolver
        listOf(
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES to
                "${ctx.packageName}/${MirrorTouch::class.java.name}",
            "enabled_notification_listeners" to
                "${ctx.packageName}/com.lordavex.drive.media.AmniNotifListener",
        ).forEach { (setting, mine) ->
            runCatching {
                val cur = Settings.Secure.getString(cr, setting).orEmpty()
                // Both settings hold colon-separated component names. An exact match skips the
                // write, so repeated calls add no duplicate. An existing value A becomes A:mine,
                // and an empty one becomes just mine.
                val items = cur.split(':')
                if (mine !in items) {
                    Settings.Secure.putString(cr, setting, if (cur.isBlank()) mine else "$cur:$mine")
                }
            }.onFailure { Log.w(TAG, "setup $setting failed: ${it.message}") }
        }
        // Sets the global accessibility switch on every call, and any failure is ignored.
        runCatching { Settings.Secure.putInt(cr,
            Settings.Secure.ACCESSIBILITY_ENABLED, 1) }
    }

    /** Mirror [pkg] on the car screen. Launches it right away when the
        projection is already granted, otherwise asks for the grant first. */
    fun open(ctx: Context, pkg: String) {
        val a = ctx.applicationContext
        // Stored before measure and frame run, because both read it.
        app = a
        setup(a)
        measure(a)
        this.pkg.value = pkg
        closed = false
        // A projection is already held, so capture is up and the app is launched directly.
        if (projection != null) launch(a, pkg)
        else {
            pending = pkg   // grant dialog first; launch follows
            runCatching { a.startActivity(Intent(a, MirrorGrant::class.java).addFlags(FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { Log.w(TAG, "grant start failed: ${it.message}") }
        }
    }

    private fun launch(ctx: Context, pkg: String) {
        runCatching {
            // A package with no launcher activity gives null, and then nothing is started.
            ctx.packageManager.getLaunchIntentForPackage(pkg)
                ?.addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                ?.let { ctx.startActivity(it) }
        }.onFailure { Log.w(TAG, "launch $pkg failed: ${it.message}") }
    }

    /** User granted the capture (called by [MirrorService]). Then launch
        whatever was waiting. */
    fun granted(svc: Context, code: Int, data: Intent) {
        val a = svc.applicationContext
        val p = runCatching {
            (a.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(code, data)
        }.getOrNull()
        if (p == null) { Log.w(TAG, "no projection"); return }
        // When the projection ends, from stop or from the system, drop releases the display and
        // the foreground service is stopped on the main thread.
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { Log.i(TAG, "projection stopped"); drop()
                a.stopService(Intent(a, MirrorService::class.java)) }
        }, main)
        projection = p
        val dm = (a.getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager)
        dm.registerDisplayListener(rotation, main)
        live.value = true
        Log.i(TAG, "projection granted")
        frame()   // a Surface may already be attached
        // The package saved by open is launched once and then cleared, so a later grant does not
        // launch it again.
        pending?.let { launch(a, it) }
        pending = null
    }

    /** The car SurfaceView arrived/changed — create or retarget the capture. */
    fun surface(s: Surface?, w: Int, h: Int) {
        // An invalid Surface counts as none, which makes frame detach the capture.
        surface = s?.takeIf { it.isValid }
        sw = w; sh = h
        frame()
    }

    /** Points the capture at the current surface at the current size:
        creates the VirtualDisplay, or resizes and retargets it. Without a
        surface the capture is detached but the VirtualDisplay kept. */
    private fun frame() {
        // Both a projection and app are needed. A Surface that arrives before the grant is only
        // stored until granted calls frame.
        val p = projection ?: return
        val s = surface
        val a = app ?: return
        if (s == null) {
            // Detaching keeps the VirtualDisplay, so a later Surface only needs resize and
            // setSurface.
            runCatching { vd?.setSurface(null) }
            return
        }
        runCatching {
            // The first call creates the VirtualDisplay; later calls reuse it. Both use the same dpi
            // rule, with a floor of 120.
            val v = vd
            if (v != null) {
                // Phone dpi is scaled by car height over phone height. For example, 440 dpi × 720
                // / 2400 = 132.
                v.resize(sw, sh, (phone(a).densityDpi * sh / phone(a).heightPixels.coerceAtLeast(1)).coerceAtLeast(120))
                v.setSurface(s)
            } else vd = p.createVirtualDisplay("AmniDriveMirror", sw, sh,
                (phone(a).densityDpi * sh / phone(a).heightPixels.coerceAtLeast(1)).coerceAtLeast(120),
                /* 16 = VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR */ 16, s, null, main)
        }.onFailure { Log.w(TAG, "frame failed: ${it.message}") }
        // Logged even when the block above failed.
        Log.i(TAG, "mirror ${sw}x${sh}")
    }

    /**
     * Maps a car-surface event to phone pixels, measured from the surface origin at left/top, and
     * builds up one stroke.
     */
    fun touch(e: MotionEvent, left: Int, top: Int) {
        val a = app ?: return
        if (sw <= 0 || sh <= 0) return
        // car-surface position scaled onto the phone screen, clamped inside it
        val metrics = phone(a)
        fun clampIn(v: Float, hi: Int) = ((v / 1).coerceIn(0f, hi - 1f))
        // Scaled by phone size over car size. For example, x 500 with left 100, sw 800 and a
        // 1080-pixel-wide phone gives 400 / 800 × 1080 = 540, then clamped to 0..1079.
        val p = floatArrayOf(clampIn((e.x - left) / sw * metrics.widthPixels, metrics.widthPixels),
                             clampIn((e.y - top) / sh * metrics.heightPixels, metrics.heightPixels))
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { pts.clear(); pts.add(p); downAt = e.eventTime }
            // A move, or an UP, with no recorded DOWN is dropped.
            MotionEvent.ACTION_MOVE -> if (pts.isNotEmpty()) pts.add(p)
            MotionEvent.ACTION_UP -> if (pts.isNotEmpty()) {
                pts.add(p)
                // A 10 ms tap is sent as a 40 ms stroke, and a longer press is cut to 7 s.
                val ms = (e.eventTime - downAt).coerceIn(40L, 7000L)
                val target = MirrorTouch.me
                // stroke builds its Path before returning, so clearing pts afterwards does not
                // touch the dispatched gesture.
                if (target != null) target.stroke(pts, ms)
                else Log.w(TAG, "touch service is off")
                pts.clear()
            }
            // Cancel throws the stroke away and sends nothing.
            MotionEvent.ACTION_CANCEL -> pts.clear()
        }
    }

    /** BACK from the car → the phone's nav bar (GLOBAL_ACTION_BACK). */
    fun back(): Boolean = MirrorTouch.me?.performGlobalAction(
        android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK) ?: false

    /**
     * Opens the system Accessibility settings so the user can turn MirrorTouch on. A failure to
     * start is ignored.
     */
    fun askTouch(ctx: Context) {
        runCatching { ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Releases the VirtualDisplay and projection, clears live and unregisters the rotation
     * listener. pkg, the Surface and the sizes are kept. A second call finds nothing left to
     * release.
     */
    internal fun drop() {
        runCatching { vd?.release() }
        vd = null; projection = null
        live.value = false
        val a = app
        if (a != null) {
            runCatching {
                (a.getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager)
                    .unregisterDisplayListener(rotation)
            }
        }
    }

    /** Stop the capture and its foreground service. */
    fun stop(ctx: Context) {
        // Stopping the projection can also fire onStop, which runs drop and stops the service as
        // well. The repeated calls find nothing left to release.
        runCatching { projection?.stop() }
        drop()
        ctx.applicationContext.stopService(Intent(ctx.applicationContext, MirrorService::class.java))
    }
}
