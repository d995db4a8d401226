package com.lordavex.drive.helium

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** The `snapshotFlow` read that collect() keys on - the drum angle + moving flag. */
internal class AngleAndMovingState(
    private val angleDeg: MutableFloatState,
    private val moving: MutableState<Boolean>,
) : () -> Pair<Float, Boolean> {
    /**
     * Both states are read inside the block, so a change to either yields a new pair.
     */
    override fun invoke(): Pair<Float, Boolean> = angleOf(angleDeg) to movingOf(moving)
}
