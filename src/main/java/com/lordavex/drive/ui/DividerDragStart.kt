/*
 * Sets the shared dragging flag to true when a drag starts; the start offset is ignored.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DividerDragStart(
    private val dragging: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        dragging.value = true
    }
}
