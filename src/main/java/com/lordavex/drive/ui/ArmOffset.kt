/*
 * Turns angle a (radians) into a pixel offset along a circle of radius rarm, measured from its top
 * point.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal class ArmOffset(
    private val rarm: Float,
    private val a: Float,
) : (Density) -> IntOffset {
    /**
     * Density is ignored; a = 0 gives (0, 0).
     */
    override fun invoke(density: Density): IntOffset = IntOffset(
        (rarm * sin(a)).roundToInt(),
        (rarm * (1f - cos(a))).roundToInt(),
    )
}
