package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.math.roundToInt

internal class StepBack(
    private val go: (Float) -> Unit,
    private val pos: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    // go to the position one before the current target
    override fun invoke() {
        // Target, not live value: taps during an animation keep stepping back, e.g. target 3 goes
        // to 2.
        go(pos.targetValue.roundToInt() - 1f)
    }
}
