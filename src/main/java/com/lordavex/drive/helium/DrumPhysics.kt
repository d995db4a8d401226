package com.lordavex.drive.helium

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Drum physics: a ring of [SLOTS] stops, stop k at k·[STEP]. The angle is eased towards its
 * target stop by a critically damped spring.
 */
class DrumPhysics(
    /** Continuous angle, degrees. Stop k is at k·[STEP]. */
    var angle: Float = 0f,
) {
    /** Current ease target (a multiple of [STEP]). */
    private var target: Float = 0f
    var vel: Float = 0f
        private set
    var dragging: Boolean = false
        private set

    /** The active stop, 0..3. */
    val active: Int
        get() = slotOf(angle)

    /** At rest: no finger, no fling, and the ease is home. */
    val settled: Boolean
        get() = !dragging && abs(vel) < 0.5f && abs(target - angle) < 0.15f

    /** Finger down: catches whatever is spinning in its tracks. */
    fun dragStart() {
        dragging = true
        vel = 0f
    }

    /** Rail follows the finger exactly. */
    fun dragBy(deg: Float) {
        angle += deg
    }

    /**
     * Finger up: project the (capped) fling onto the grid, at most [MAX_SLOTS_PER_FLING] stops
     * from the nearest one, and keep its velocity for [step].
     */
    fun release(velDegPerS: Float) {
        dragging = false
        val cappedVel = velDegPerS.coerceIn(-MAX_FLING, MAX_FLING)
        // Coasted distance is velocity / 5.2; at the 900°/s cap that is about 173°, nearly one
        // period.
        val coasted = angle + cappedVel / 5.2f // FRICTION
        val nearest = (angle / STEP).roundToInt()
        // Example: nearest stop 0 and a coast of 173° rounds to stop 4 (184°), which is clamped to
        // stop 2 (92°).
        target = ((coasted / STEP).roundToInt()).coerceIn(nearest - MAX_SLOTS_PER_FLING, nearest + MAX_SLOTS_PER_FLING) * STEP
        vel = cappedVel
    }

    /**
     * Snap to [slot] the shortest way from the nearest stop.
     * [animate]=false lands immediately.
     */
    fun snapTo(slot: Int, animate: Boolean = true) {
        dragging = false
        val turns = Math.round(angle / STEP)
        // The double modulo keeps the current slot in 0..3 for negative turns; turns = -1 gives
        // slot 3.
        var dSlot = slot - (turns % SLOTS + SLOTS) % SLOTS
        // Wraps to the shorter direction; a difference of exactly ±2 keeps its sign.
        if (dSlot > SLOTS / 2) dSlot -= SLOTS
        if (dSlot < -SLOTS / 2) dSlot += SLOTS
        target = (turns + dSlot) * STEP
        if (!animate) {
            angle = target
            vel = 0f
        }
    }

    /** Advance one frame. Returns true while the wheel is still MOVING (skip the repaint when false). */
    fun step(dt: Float): Boolean {
        if (dragging) return true // the finger owns the rail; physics sleeps under it
        if (settled) {
            angle = target
            vel = 0f
            normalize()
            return false
        }
        // Substep so a single long frame does not integrate the spring in one go.
        var t = dt.coerceIn(1f / 2000f, 0.064f)
        while (t > 0f) {
            val h = minOf(t, SUBSTEP)
            // Velocity is updated before it moves the angle. With C = 2√K, the spring is
            // critically damped.
            vel += (K * (target - angle) - C * vel) * h
            angle += vel * h
            t -= h
        }
        // This 0.05° snap band is tighter than the 0.15° band in settled, so the jump only happens
        // when the drum is nearly home.
        if (abs(target - angle) < 0.05f && abs(vel) < 0.5f) {
            angle = target
            vel = 0f
        }
        normalize()
        return !settled
    }

    /** Keeps the angle bounded by shifting angle and target by whole periods. */
    private fun normalize() {
        if (abs(angle) > PERIOD * 2f) {
            // Shifting angle and target together keeps the active slot and the remaining ease;
            // angle 400 wraps by 368 to 32.
            val wrap = floor(angle / PERIOD) * PERIOD
            angle -= wrap
            target -= wrap
        }
    }

    companion object {
        const val SLOTS = 4
        const val STEP = 46f // 46°
        const val PERIOD = STEP * SLOTS // 184°
        const val MAX_SLOTS_PER_FLING = 2
        const val MAX_FLING = 900f
        // spring stiffness and critical damping
        private const val K = 190f
        private val C = 2f * sqrt(K)
        private const val SUBSTEP = 1f / 240f
        // divisor that turns a fling's velocity into coasted degrees in release()
        const val FRICTION = 5.2f

        fun slotOf(angle: Float): Int = (Math.round(angle / STEP) % SLOTS + SLOTS) % SLOTS

        /**
         * Degrees of wheel rotation per pixel of drag: one [PERIOD] over
         * `max(1.6 × height, 320 px)`.
         */
        fun degPerPx(h: Float): Float = PERIOD / maxOf(h * 1.6f, 320f)
    }
}
