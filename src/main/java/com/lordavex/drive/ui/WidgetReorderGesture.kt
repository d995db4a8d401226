package com.lordavex.drive.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class WidgetReorderGesture(private val dragAccumY: MutableState<Float>, private val idx: Int, private val widgetsList: List<DashWidget>, private val onSetWidgets: (List<DashWidget>) -> Unit) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Drag end and cancel both zero dragAccumY, and each move may reorder the widget at idx
        // through onSetWidgets.
        scope.detectVerticalDragGestures(onDragEnd = WidgetReorderDragEnd(dragAccumY), onDragCancel = WidgetReorderDragCancel(dragAccumY), onVerticalDrag = WidgetReorderDrag(idx, widgetsList, onSetWidgets, dragAccumY))
    }
}
