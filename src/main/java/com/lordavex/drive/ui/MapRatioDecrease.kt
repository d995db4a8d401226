/*
 * Lowers the shared map ratio by each delta it receives and keeps the result between 0.32 and
 * 0.72.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MapRatioDecrease(private val liveMapRatioDelegate: MutableState<Float>) : (Float) -> Unit {

    override fun invoke(it: Float) {
        liveMapRatioDelegate.value = (liveMapRatioDelegate.value - it).coerceIn(0.32f, 0.72f)
    }
}
