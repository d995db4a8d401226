package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class WidgetReorderDragCancel(private val dragAccumY: MutableState<Float>) : Function0<Unit> {
    override fun invoke() {
        // A cancelled drag also clears the total, so no leftover distance carries over.
        dragAccumY.value = 0f
    }
}
