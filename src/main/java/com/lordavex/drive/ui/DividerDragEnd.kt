/*
 * Ends a drag by clearing the shared dragging flag before invoking the commit callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class DividerDragEnd(
    private val onCommit: () -> Unit,
    private val dragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dragging.value = false
        onCommit()
    }
}
