/*
 * Reset sets the live ratio to 0.66, then reports that same value through the callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class SplitRatioResetAction(
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val liveMapRatioDelegate: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        liveMapRatioDelegate.value = 0.66f
        onSetMapSplitRatio(0.66f)
    }
}
