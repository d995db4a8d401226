/*
 * Passes the current value of the live map ratio to the callback and leaves the state unchanged.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ReportMapSplitRatio(
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val liveMapRatioDelegate: MutableState<Float>,
) : () -> Unit {

    override fun invoke() {
        onSetMapSplitRatio(liveMapRatioDelegate.value)
    }
}
