/*
 * Handles a cancelled drag by clearing the shared dragging flag, then running the commit callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class DividerDragCancel(
    private val onCommit: () -> Unit,
    private val dragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dragging.value = false
        onCommit()
    }
}
