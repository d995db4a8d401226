/*
 * Puts the live map ratio back to 0.58 and reports that same value to the callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ResetMapSplitRatio(
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val liveMapRatioDelegate: MutableState<Float>,
) : () -> Unit {

    override fun invoke() {
        // The state is set before the callback runs, so the layout and the callback receiver end
        // up with the same value.
        liveMapRatioDelegate.value = 0.58f
        onSetMapSplitRatio(0.58f)
    }
}
