package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceIn

/** Divider drag adds its delta to the live ratio, clamped to [0.45, 0.78]. */
internal class SplitRatioDragHandler(private val liveMapRatioDelegate: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(d: Float) {
        // Deltas accumulate on the current value. For example, 0.70 plus 0.10 gives 0.78, not
        // 0.80.
        liveMapRatioDelegate.value = (liveMapRatioDelegate.value + d).coerceIn(0.45f, 0.78f)
    }
}
