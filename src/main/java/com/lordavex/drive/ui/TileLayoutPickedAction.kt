/*
 * Callable that passes the chosen tile layout to the setter callback, then closes the layout
 * picker.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class TileLayoutPickedAction(
    private val onSetTileLayout: (TileLayout) -> Unit,
    private val layoutPicker: MutableState<Boolean>
) : (TileLayout) -> Unit {
    override fun invoke(it: TileLayout) { onSetTileLayout(it); layoutPicker.value = false }
}
