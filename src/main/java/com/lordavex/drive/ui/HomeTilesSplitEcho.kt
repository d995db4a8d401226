/*
 * Passes the shared ratio's value at call time to onSetMapSplitRatio and leaves the state
 * unchanged.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class HomeTilesSplitEcho(
  private val onSetMapSplitRatio: (Float) -> Unit,
  private val liveMapRatio: MutableState<Float>,
) : () -> Unit {
  override fun invoke() {
    onSetMapSplitRatio(liveMapRatio.value)
  }
}
