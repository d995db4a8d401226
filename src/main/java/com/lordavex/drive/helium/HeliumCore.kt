/*
 * Wraps a native library behind one object, so callers get null, 0 or a Kotlin fallback instead of
 * a crash when the library did not load or a native call throws. Each public method first checks
 * `available`, then runs its JNI call inside runCatching. Font upload, cockpit rendering and every
 * root-UI host call synchronize on the shared renderLock, so those native calls never overlap. The
 * pure helpers (gate, geodesy, palette, metrics, scrub) skip the lock. drumStep computes a spring
 * in Kotlin when the native step is missing, and textDp memoizes its results.
 */
package com.lordavex.drive.helium

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * HeliumCore — bridge to the native `libamni_drive_he.so`.
 *
 * Every accessor is Nullable (or returns 0): if the .so is absent/unloadable on this
 * ABI, `available` is false and callers run their own fallback.
 */
object HeliumCore {

    /**
     * Runs once, when the object is first touched. runCatching swallows the link error, so a
     * missing or wrong-ABI library leaves this false instead of failing class initialization.
     */
    val available: Boolean = runCatching { System.loadLibrary("amni_drive_he") }.isSuccess

    // Serialises font upload, rendering and all root-UI calls into the native side.
    private val renderLock = Any()

    // Cache for textDp, keyed by the raw bits of (sp, userScale).
    private val textCache = ConcurrentHashMap<Long, Float>()

    /**
     * Upload Atkinson Hyperlegible Bold into the native renderer. Idempotent; reads the
     * bundled asset on first successful call only. Returns false if the core is
     * unavailable or the font could not be loaded.
     */
    @Volatile private var fontLoaded = false
    /**
     * The lock stops two first callers from both reading the asset and uploading it. fontLoaded is
     * set only when the native side reports success, so a failed load is retried on the next call.
     */
    fun ensureFontLoaded(ctx: android.content.Context): Boolean = synchronized(renderLock) {
        if (!available) return false
        if (fontLoaded) return true
        runCatching {
            // The whole font file is read into memory. An asset or IO failure is caught below and
            // becomes false.
            val bytes = ctx.assets.open("fonts/AtkinsonHyperlegible-Bold.ttf").use { it.readBytes() }
            val ok = nativeLoadFont(bytes) != 0
            if (ok) fontLoaded = true
            ok
        }.getOrDefault(false)
    }

    /**
     * Boolean flags cross JNI as 1 or 0. A thrown native error yields null, the same as an
     * unavailable core.
     */
    fun resolveGate(driveState: Int, gateEnabled: Boolean, passengerConfirmed: Boolean, category: Int): Int? =
        if (!available) null else runCatching {
            nativeGate(driveState, if (gateEnabled) 1 else 0, if (passengerConfirmed) 1 else 0, category)
        }.getOrNull()

    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double? =
        if (!available) null else runCatching { nativeHaversine(lat1, lon1, lat2, lon2) }.getOrNull()

    fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float? =
        if (!available) null else runCatching { nativeBearing(lat1, lon1, lat2, lon2) }.getOrNull()

    fun paletteColor(presetIdx: Int, slot: Int, customAccent: Int = 0, highContrast: Boolean = false): Int? =
        if (!available) null else runCatching {
            nativePaletteColor(presetIdx, slot, customAccent, if (highContrast) 1 else 0)
        }.getOrNull()

    /** All 14 palette slots as one array. */
    fun palette(presetIdx: Int, customAccent: Int, highContrast: Boolean): IntArray? =
        if (!available) null else runCatching {
            // Makes 14 separate native calls, slots 0 to 13. If any one throws, the whole array
            // becomes null rather than partly filled.
            IntArray(14) { i -> nativePaletteColor(presetIdx, i, customAccent, if (highContrast) 1 else 0) }
        }.getOrNull()

    /** Cached per (sp, userScale); falls back to [sp] when the native call fails. */
    fun textDp(sp: Float, userScale: Float): Float? {
        if (!available) return null
        // Packs sp's float bits into the high 32 bits and userScale's into the low 32. The mask
        // stops sign extension of a negative raw value from clobbering the high half. Example:
        // sp=1f and userScale=1f (both 0x3F800000) give the key 0x3F8000003F800000.
        val key = (sp.toRawBits().toLong() shl 32) or (userScale.toRawBits().toLong() and 0xffffffffL)
        // The fallback sp is cached too, so a failing native call is not retried for that pair. A
        // race may compute a value twice, but getOrPut stores only one.
        return textCache.getOrPut(key) { runCatching { nativeTextDp(sp, userScale) }.getOrDefault(sp) }
    }

    fun typeMetric(screenW: Float, screenH: Float, userScale: Float, slot: Int): Float? =
        if (!available) null else
            runCatching { nativeTypeMetric(screenW, screenH, userScale, slot) }.getOrNull()

    /** Null when the core is unavailable. */
    fun validateCockpit(screenW: Float, screenH: Float, userScale: Float,
                        layoutId: Int, dockMode: Int, swap: Boolean): Int? =
        if (!available) null else
            runCatching { nativeCockpitValid(screenW, screenH, userScale, layoutId, dockMode, if (swap) 1 else 0) }.getOrNull()

    /**
     * A null native result stays null through ?.let. Encoding and decoding both use the platform
     * default charset.
     */
    fun scrubText(raw: String): String? =
        if (!available) null else
            runCatching { nativeScrub(raw.toByteArray()) ?.let { String(it) } }.getOrNull()

    /** Renders into a direct buffer; returns 0 when unavailable or the buffer is not direct. */
    fun renderCockpitRgba(outDirect: ByteBuffer, w: Int, h: Int, presetIdx: Int, layoutId: Int,
                          dockMode: Int, speedMph: Int, tempF: Int, activeBtn: Int, rollDeg: Float = 0f): Int =
        synchronized(renderLock) {
            // Only a direct buffer is passed to the native renderer, because JNI can reach a
            // buffer's memory only when it is direct.
            if (!available || !outDirect.isDirect) 0
            else runCatching {
                nativeRenderRgba(outDirect, w, h, presetIdx, layoutId, dockMode, speedMph, tempF, activeBtn, rollDeg)
            }.getOrDefault(0)
        }

    /**
     * Drum-animation spring step. Uses the native step when available, otherwise a
     * Kotlin spring (stiffness 140, damping 21) snapping to 46° detents.
     */
    fun drumStep(angleDeg: Float, velDeg: Float, dt: Float, dragging: Boolean): DrumStepResult {
        // The native step writes the new angle and velocity into arr and returns the detent index.
        // A throw falls through to the Kotlin spring.
        if (available) {
            val arr = FloatArray(2)
            val idx = runCatching { nativeDrumStep(angleDeg, velDeg, dt, if (dragging) 1 else 0, arr) }.getOrNull()
            if (idx != null) return DrumStepResult(arr[0], arr[1], idx)
        }
        // While dragging, angle and velocity pass through unchanged and only the index is derived.
        // Adding 4 before the second modulo keeps it in 0..3: angle -50 gives round(-1.09) = -1,
        // then -1 % 4 = -1, then (−1+4) % 4 = 3.
        if (dragging) return DrumStepResult(angleDeg, velDeg, (Math.round(angleDeg / 46f) % 4 + 4) % 4)
        // Clamping dt keeps the explicit integration stable after a long frame gap and nonzero on
        // a zero or negative dt.
        val dtc = dt.coerceIn(0.001f, 0.05f)
        // sel is the nearest 46° detent. For example, angle 30 gives round(0.65) = 1, so sel = 46.
        var sel = Math.round(angleDeg / 46f).toFloat() * 46f
        var vel = velDeg
        // Velocity is updated before position, and the position step uses the new velocity.
        // Example: angle 30, velocity 0, dt 0.016 gives velocity 2240 × 0.016 = 35.84 and angle 30
        // + 35.84 × 0.016 ≈ 30.57.
        vel += (140f * (sel - angleDeg) - 21f * vel) * dtc
        var ang = angleDeg + vel * dtc
        // Snaps exactly onto the detent once the angle is within 0.08° and the speed is below 0.4,
        // so residual oscillation ends at rest.
        if (kotlin.math.abs(sel - ang) < 0.08f && kotlin.math.abs(vel) < 0.4f) { ang = sel; vel = 0f }
        return DrumStepResult(ang, vel, (Math.round(ang / 46f) % 4 + 4) % 4)
    }

    /** Renders the cockpit into an ARGB_8888 bitmap. Returns null when the core is
     *  unavailable, the size is empty, or the native renderer filled too few bytes. */
    fun renderCockpitBitmap(
        ctx: android.content.Context, w: Int, h: Int, presetIdx: Int, layoutId: Int,
        dockMode: Int, speedMph: Int = 64, tempF: Int = 72, activeBtn: Int = 0, rollDeg: Float = 0f,
    ): android.graphics.Bitmap? {
        // An empty size is rejected before allocateDirect.
        if (!available || w <= 0 || h <= 0) return null
        ensureFontLoaded(ctx)
        val buf = ByteBuffer.allocateDirect(w * h * 4)
        // A return below w*h*4 bytes means the frame was not fully written, and no bitmap is
        // produced.
        if (renderCockpitRgba(buf, w, h, presetIdx, layoutId, dockMode, speedMph, tempF, activeBtn, rollDeg) < w * h * 4) return null
        // copyPixelsFromBuffer reads from the buffer's current position, so the position is reset
        // to 0 first.
        buf.rewind()
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        bmp.copyPixelsFromBuffer(buf)
        return bmp
    }

    // ── Native root-UI host ──
    fun uiInit(ctx: android.content.Context, presetIdx: Int, layoutId: Int, dockMode: Int,
               onboarded: Boolean): Int = synchronized(renderLock) {
        // The font is uploaded before the native UI starts. ensureFontLoaded takes renderLock
        // again, which is allowed because JVM monitors are reentrant.
        if (!available) return 0
        ensureFontLoaded(ctx)
        return runCatching { nativeUiInit(presetIdx, layoutId, dockMode, if (onboarded) 1 else 0) }.getOrDefault(0)
    }
    fun uiSetInsets(top: Int, bottom: Int): Int = synchronized(renderLock) {
        if (!available) return 0
        return runCatching { nativeUiSetInsets(top, bottom) }.getOrDefault(0)
    }
    fun uiSetTelemetry(speedMph: Int, tempF: Int, btOn: Boolean, playing: Boolean,
                       mapOk: Boolean, wirelessOn: Boolean, otaAvail: Boolean): Int = synchronized(renderLock) {
        if (!available) return 0
        return runCatching {
            nativeUiSetTelemetry(speedMph, tempF, if (btOn) 1 else 0, if (playing) 1 else 0,
                if (mapOk) 1 else 0, if (wirelessOn) 1 else 0, if (otaAvail) 1 else 0)
        }.getOrDefault(0)
    }
    fun uiSetText(slot: Int, text: String): Int = synchronized(renderLock) {
        if (!available) return 0
        // The text is sent as explicit UTF-8 bytes, unlike scrubText, which uses the default
        // charset.
        return runCatching { nativeUiSetText(slot, text.toByteArray(Charsets.UTF_8)) }.getOrDefault(0)
    }
    /**
     * The surface width and height go along with each touch point.
     */
    fun uiTouch(action: Int, x: Float, y: Float, w: Float, h: Float): Int = synchronized(renderLock) {
        if (!available) return 0
        return runCatching { nativeUiTouch(action, x, y, w, h) }.getOrDefault(0)
    }
    fun uiTick(dt: Float): Int = synchronized(renderLock) {
        if (!available) return 0
        return runCatching { nativeUiTick(dt) }.getOrDefault(0)
    }
    fun uiRender(outDirect: ByteBuffer, w: Int, h: Int): Int = synchronized(renderLock) {
        if (!available || !outDirect.isDirect) return 0
        return runCatching { nativeUiRender(outDirect, w, h) }.getOrDefault(0)
    }
    /**
     * Returns 0 both when the core is unavailable and when the native call throws.
     */
    fun uiPollAction(): Int = synchronized(renderLock) {
        if (!available) return 0
        return runCatching { nativeUiPollAction() }.getOrDefault(0)
    }
    /**
     * Both the native result and any failure are discarded.
     */
    fun uiSetPrefs(presetIdx: Int, layoutId: Int, dockMode: Int) {
        synchronized(renderLock) {
            if (!available) return
            runCatching { nativeUiSetPrefs(presetIdx, layoutId, dockMode) }
        }
    }
    fun uiGetPref(slot: Int): Int = synchronized(renderLock) {
        if (!available) return 0
        return runCatching { nativeUiGetPref(slot) }.getOrDefault(0)
    }

    /**
     * On the Kotlin path, activeIdx is always in 0..3. On the native path it is whatever
     * nativeDrumStep returned.
     */
    data class DrumStepResult(val angleDeg: Float, val velDeg: Float, val activeIdx: Int)

    // ── JNI ──
    @JvmStatic private external fun nativeGate(ds: Int, on: Int, pass: Int, cat: Int): Int
    @JvmStatic private external fun nativeHaversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double
    @JvmStatic private external fun nativeBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float
    @JvmStatic private external fun nativePaletteColor(idx: Int, slot: Int, customAcc: Int, hc: Int): Int
    @JvmStatic private external fun nativeTextDp(sp: Float, userScale: Float): Float
    @JvmStatic private external fun nativeTypeMetric(w: Float, h: Float, s: Float, slot: Int): Float
    @JvmStatic private external fun nativeCockpitValid(w: Float, h: Float, s: Float, lid: Int, dock: Int, swap: Int): Int
    /**
     * The only JNI binding declared to return a nullable value.
     */
    @JvmStatic private external fun nativeScrub(input: ByteArray): ByteArray?
    @JvmStatic private external fun nativeRenderRgba(out: ByteBuffer, w: Int, h: Int, preset: Int,
                                         lid: Int, dock: Int, mph: Int, degF: Int,
                                         activeBtn: Int, rollDeg: Float): Int
    @JvmStatic private external fun nativeLoadFont(fontBytes: ByteArray): Int
    /**
     * outState must hold at least two floats: drumStep reads index 0 as the angle and index 1 as
     * the velocity.
     */
    @JvmStatic private external fun nativeDrumStep(angleDeg: Float, velDeg: Float, dt: Float,
                                                   dragging: Int, outState: FloatArray): Int
    @JvmStatic private external fun nativeUiInit(presetIdx: Int, layoutId: Int, dockMode: Int, onboarded: Int): Int
    @JvmStatic private external fun nativeUiSetInsets(top: Int, bottom: Int): Int
    @JvmStatic private external fun nativeUiSetTelemetry(speedMph: Int, tempF: Int, btOn: Int,
                                              playing: Int, mapOk: Int, wirelessOn: Int, otaAvail: Int): Int
    @JvmStatic private external fun nativeUiSetText(slot: Int, bytes: ByteArray): Int
    @JvmStatic private external fun nativeUiTouch(action: Int, x: Float, y: Float, w: Float, h: Float): Int
    @JvmStatic private external fun nativeUiTick(dt: Float): Int
    /**
     * Writes into the buffer in place. uiRender passes it through only when it is direct.
     */
    @JvmStatic private external fun nativeUiRender(out: ByteBuffer, w: Int, h: Int): Int
    @JvmStatic private external fun nativeUiPollAction(): Int
    @JvmStatic private external fun nativeUiSetPrefs(presetIdx: Int, layoutId: Int, dockMode: Int): Int
    @JvmStatic private external fun nativeUiGetPref(slot: Int): Int
}
