/*
 * Sets layer alpha from angle a: 1 at a = 0, falling linearly to the 0.35 floor at |a| = 1.04
 * step.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

internal class FadeByAngle(
    private val a: Float,
    private val step: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(gl: GraphicsLayerScope) {
        gl.alpha = (1f - abs(a) / (step * 1.6f)).coerceIn(0.35f, 1f)
    }
}
