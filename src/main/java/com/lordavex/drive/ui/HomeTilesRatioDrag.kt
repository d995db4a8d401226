/*
 * Adds each drag delta to the shared ratio, clamped to 0.25..0.75.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class HomeTilesRatioDrag(
  private val liveMapRatio: MutableState<Float>,
) : (Float) -> Unit {
  override fun invoke(d: Float) {
    // For example, 0.7 + 0.1 clamps to 0.75.
    liveMapRatio.value = (liveMapRatio.value + d).coerceIn(0.25f, 0.75f)
  }
}
