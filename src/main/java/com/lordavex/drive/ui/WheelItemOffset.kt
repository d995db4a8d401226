package com.lordavex.drive.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/** Places a wheel item at its fixed pixel offset. */
internal class WheelItemOffset(private val ox: Int, private val oy: Int) : (Density) -> IntOffset {
    /**
     * Density is ignored because ox and oy are already pixels and never rescaled.
     */
    override fun invoke(density: Density): IntOffset = IntOffset(ox, oy)
}
