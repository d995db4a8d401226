/*
 * Resets the map split to 0.56, writing the live state first and then reporting the value through
 * the callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MapSplitResetAction(
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val liveMapRatio: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        writeMapRatio(liveMapRatio, 0.56f)
        onSetMapSplitRatio(0.56f)
    }
}
