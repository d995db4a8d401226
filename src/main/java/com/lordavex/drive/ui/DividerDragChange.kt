package com.lordavex.drive.ui

import androidx.compose.ui.input.pointer.PointerInputChange

internal class DividerDragChange(
    private val totalPx: Float,
    private val onDragFraction: (Float) -> Unit,
) : (PointerInputChange, Float) -> Unit {
    /**
     * The change is always consumed. The fraction is delta over width, so 30px on 300px gives 0.1.
     */
    override fun invoke(c: PointerInputChange, d: Float) {
        c.consume()
        // Only report a fraction once the track is wider than 40px.
        if (totalPx > 40f) onDragFraction(d / totalPx)
    }
}
