/*
 * Reads the shared ratio when invoked and hands that value to onSetMapSplitRatio without changing
 * it.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class HomeTilesSplitSync(
  private val onSetMapSplitRatio: (Float) -> Unit,
  private val liveMapRatio: MutableState<Float>,
) : () -> Unit {
  override fun invoke() {
    onSetMapSplitRatio(liveMapRatio.value)
  }
}
