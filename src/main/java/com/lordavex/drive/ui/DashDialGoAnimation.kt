/*
 * Moves the dial position to a target from a coroutine: a jump under reduced motion, else a 700 ms
 * tween with SPIN easing.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class DashDialGoAnimation(
    private val look: DashLook,
    private val pos: Animatable<Float, AnimationVector1D>,
    private val to: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (look.t.reduceMotion) {
            // Snapping also stops any animation already running on pos.
            pos.snapTo(to)
            return
        }
        pos.animateTo(to, tween(700, easing = SPIN))
    }
}
