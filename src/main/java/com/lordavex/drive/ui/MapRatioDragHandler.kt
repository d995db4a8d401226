/*
 * Adds each drag delta to the live map ratio, keeping the result within 0.28–0.75.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceIn

private class MapRatioDragHandler(
    private val liveMapRatio: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        val total = it
        writeMapRatio(liveMapRatio, (readMapRatio(liveMapRatio) + total).coerceIn(0.28f, 0.75f))
    }
}
