/*
 * On drag end, reports the current live ratio through the callback without changing the state.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class SplitRatioSetterAction(
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val liveMapRatioDelegate: MutableState<Float>,
) : () -> Unit {
    override fun invoke() = onSetMapSplitRatio(liveMapRatioDelegate.value)
}
