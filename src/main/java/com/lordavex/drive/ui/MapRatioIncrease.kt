/*
 * Raises the shared map ratio by each delta it receives and keeps the result between 0.32 and
 * 0.72.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MapRatioIncrease(private val liveMapRatioDelegate: MutableState<Float>) : (Float) -> Unit {

    override fun invoke(it: Float) {
        // For example, 0.70 plus 0.05 would be 0.75, so 0.72 is stored.
        liveMapRatioDelegate.value = (liveMapRatioDelegate.value + it).coerceIn(0.32f, 0.72f)
    }
}
