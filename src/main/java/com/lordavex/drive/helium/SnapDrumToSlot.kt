package com.lordavex.drive.helium

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** GoTo(target) — переход к слоту: snap, флаг движения и кик */
internal class SnapDrumToSlot(
    private val phys: DrumPhysics,
    private val moving: MutableState<Boolean>,
    private val kick: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(target: Int) {
        phys.snapTo(target)
        moving.value = true
        // Bumping the counter changes state even when moving was already true, so observers react
        // to every call.
        kick.intValue = kick.intValue + 1
    }
}
