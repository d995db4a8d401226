/*
 * Steps the dial one whole tile forward from where it is heading.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.math.roundToInt

internal class DashDialGoNextAction(
    private val go: (Float) -> Unit,
    private val pos: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        // Counts from targetValue even mid-animation: a target of 2.6 rounds to 3, so go receives
        // 4.
        go(pos.targetValue.roundToInt() + 1f)
    }
}
