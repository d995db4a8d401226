/*
 * Shifts the shared ratio by delta, keeping it within 0.25..0.75.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class HomeTilesRatioNudge(
  private val liveMapRatio: MutableState<Float>,
) : (Float) -> Unit {
  override fun invoke(delta: Float) {
    // For example, 0.3 - 0.1 clamps to 0.25.
    liveMapRatio.value = (liveMapRatio.value + delta).coerceIn(0.25f, 0.75f)
  }
}
