/*
 * Supplies one fixed IntOffset for any Density. The density argument is never read, so the values
 * stay raw pixels.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/** Fixed integer pixel offset. */
private class IntOffsetAt(private val ox: Int, private val oy: Int) : (Density) -> IntOffset {
    override fun invoke(density: Density) = IntOffset(ox, oy)
}
