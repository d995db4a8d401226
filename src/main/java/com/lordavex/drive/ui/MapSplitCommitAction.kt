/*
 * Commits the current live map ratio through the callback and leaves the state unchanged.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MapSplitCommitAction(
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val liveMapRatio: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        onSetMapSplitRatio(readMapRatio(liveMapRatio))
    }
}
