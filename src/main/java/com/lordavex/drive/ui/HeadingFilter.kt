package com.lordavex.drive.ui

import kotlin.math.abs

/**
 * Heading manager. Pure — the platform samples (bearing, speed, compass) are fed in and the
 * smoothed heading is returned, so hysteresis / takeover / circular-blend are testable with no Android.
 *
 *  - Hysteresis: a GPS bearing starts being trusted at speed ≥ [enter] and is dropped below
 *    [exit] (between = hold the current mode).
 *  - Until GPS has been trusted once, the compass drives the heading.
 *  - Once GPS has been trusted, the heading is **frozen** whenever GPS is not in use.
 *  - Each sample blends toward the target by [gain]; deltas larger than [jump] blend at a reduced gain.
 */
class HeadingFilter(
    var held: Float? = null,
    private val enter: Float = 2.7f,   // speed to start trusting GPS (hysteresis high)
    private val exit: Float = 1.7f,    // speed to drop it (hysteresis low)
    private val gain: Float = 0.37f,   // blend factor per sample
    private val jump: Float = 77f,     // deg; larger deltas blend at a reduced gain
) {
    var fromGps = false; private set
    /**
     * A starting heading counts as trusted, so the compass never overrides it.
     */
    private var trusted = held != null

    /** Apply one sample; returns the held bearing (deg, 0..360), or null if none yet. */
    fun update(bearing: Float?, speed: Float?, compass: Float?): Float? {
        // Null speed counts as zero, and staying on GPS needs only the exit speed.
        fromGps = bearing != null && (speed ?: 0f) >= (if (fromGps) exit else enter)
        // A null target leaves held frozen.
        val tgt = if (fromGps) bearing else if (!trusted) compass else null
        if (tgt != null) {
            val h = held
            held = if (h != null) {
                val d = delta(h, tgt)
                // Big deltas use gain×0.27≈0.1; held 350 with target 10 gives delta 20, so held
                // becomes 357.4.
                norm(h + d * (if (abs(d) > jump) gain * 0.27f else gain))
            } else norm(tgt)
        }
        if (fromGps) trusted = true
        return held
    }

    companion object {
        fun norm(a: Float) = ((a % 360f) + 360f) % 360f
        /**
         * Shortest signed turn, in [-180, 180): delta(350, 10) = 20.
         */
        fun delta(a: Float, b: Float) = (((b - a) % 360f) + 540f) % 360f - 180f
    }
}
