package com.lordavex.drive.helium

import android.view.View
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref

/**
 * One Choreographer frame of the drum -> cockpit loop: derive dt from the previous
 * frame-time baton, step the physics one tick, and sync the cockpit back through the stable view.
 * This is the lambda body [HeliumDrumCockpit] runs once per vsync.
 */
internal class DrumFrameClock(
    private val last: Ref.LongRef,
    private val live: Ref.BooleanRef,
    private val phys: DrumPhysics,
    private val view: View,
    private val angleDeg: MutableFloatState,
    private val activeSlot: MutableIntState,
) : (Long) -> Unit {
    /**
     * The first frame has no earlier timestamp, so it steps one 60 Hz frame (1/60 s). After that,
     * dt is clamped to 1–50 ms, so a 200 ms stall steps only 0.05 s.
     */
    override fun invoke(t: Long) {
        val dt = if (last.element == 0L) 0.016666668f
        else ((t - last.element) / 1e9f).coerceIn(0.001f, 0.05f)
        last.element = t
        // step's result is kept in live for whoever schedules the next frame.
        live.element = phys.step(dt)
        syncDrum(phys, view, angleDeg, activeSlot)
    }
}
