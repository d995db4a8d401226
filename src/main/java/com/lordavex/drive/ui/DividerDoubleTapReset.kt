/*
 * Wraps a reset callback as a double-tap handler that ignores the tap position.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.geometry.Offset

internal class DividerDoubleTapReset(
    private val onReset: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        onReset()
    }
}
