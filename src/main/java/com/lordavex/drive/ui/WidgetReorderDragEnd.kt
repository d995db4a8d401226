package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class WidgetReorderDragEnd(private val dragAccumY: MutableState<Float>) : Function0<Unit> {
    override fun invoke() {
        // Drag end clears the total so the next drag starts at zero.
        dragAccumY.value = 0f
    }
}
