/*
 * Sets the shared ratio to the midpoint 0.5, then reports 0.5 to onSetMapSplitRatio, so both
 * agree.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class HomeTilesSplitResetAgain(
  private val onSetMapSplitRatio: (Float) -> Unit,
  private val liveMapRatio: MutableState<Float>,
) : () -> Unit {
  override fun invoke() {
    liveMapRatio.value = 0.5f
    onSetMapSplitRatio(0.5f)
  }
}
