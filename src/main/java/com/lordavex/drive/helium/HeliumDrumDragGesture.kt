/*
 * Turns a vertical pointer drag into drum rotation: once past touch slop, each move is negated,
 * scaled from pixels to degrees by the component height and passed to phys, then syncDrum runs; on
 * lift the tracked velocity is scaled the same way and passed to release.
 */
package com.lordavex.drive.helium

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker

/**
 * Жест прокрутки барабана (drag + fling с velocity tracking).
 */
internal suspend fun AwaitPointerEventScope.heliumDrumDragGesture(
    phys: DrumPhysics,
    moving: MutableState<Boolean>,
    view: View,
    angleDeg: MutableFloatState,
    activeSlot: MutableIntState,
    kick: MutableIntState,
) {
    val vel = VelocityTracker()
    // Accepts the press even if a child already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    vel.addPosition(down.uptimeMillis, down.position)

    // Returns null if the pointer lifts or is cancelled before crossing slop; the lambda runs once
    // slop is passed, with over being only the distance beyond it.
    val drag = awaitVerticalTouchSlopOrCancellation(down.id) { c, over ->
        c.consume()
        vel.addPosition(c.uptimeMillis, c.position)
        phys.dragStart(); moving.value = true
        phys.dragBy(-over * DrumPhysics.degPerPx(size.height.toFloat()))
        syncDrum(phys, view, angleDeg, activeSlot)
    }
    // A tap that never crossed slop skips release and the kick bump.
    if (drag != null) {
        val ok = verticalDrag(drag.id) { c ->
            c.consume()
            vel.addPosition(c.uptimeMillis, c.position)
            val dyMovePx = c.positionChange().y
            phys.dragBy(-dyMovePx * DrumPhysics.degPerPx(size.height.toFloat()))
            syncDrum(phys, view, angleDeg, activeSlot)
        }
        // Скорость учитывается только при нормальном завершении drag
        val v = if (ok) vel.calculateVelocity().y else 0f
        // Cancelled drags release with zero velocity, so no fling is passed.
        phys.release(-v * DrumPhysics.degPerPx(size.height.toFloat()))
        // Bumped once per drag that crossed slop, whether it ended normally or was cancelled.
        kick.intValue = kick.intValue + 1
    }
}
