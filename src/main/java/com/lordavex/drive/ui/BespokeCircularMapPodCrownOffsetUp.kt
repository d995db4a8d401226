/*
 * Returns a Compose offset that moves content straight up by the crown radius; the density
 * argument is ignored.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class BespokeCircularMapPodCrownOffsetUp(
    private val crownRadiusPx: Float,
) : (Density) -> IntOffset {
    /**
     * Rounding happens before negation, so the magnitude matches the downward offset: a radius of
     * 10.5 gives -11 here and 11 there.
     */
    override fun invoke(density: Density) = IntOffset(0, -(crownRadiusPx).roundToInt())
}
