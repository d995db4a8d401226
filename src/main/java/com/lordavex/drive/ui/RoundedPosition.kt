/*
 * Settles the dial after a drag by passing go the whole number nearest to pos.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.math.roundToInt

internal class RoundedPosition(
    private val go: (Float) -> Unit,
    private val pos: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    // drag end: go to the nearest whole position
    override fun invoke() {
        // Ties round upward, e.g. 2.5 becomes 3 and −2.5 becomes −2.
        go(pos.value.roundToInt().toFloat())
    }
}
