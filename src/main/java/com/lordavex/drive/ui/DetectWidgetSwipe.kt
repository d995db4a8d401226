package com.lordavex.drive.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures

/** Detects horizontal swipe gestures to remove the current widget. */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectWidgetSwipe(
    dragAccumXDelegate: androidx.compose.runtime.MutableState<Float>,
    widgetsList: List<DashWidget>,
    onSetWidgets: (List<DashWidget>) -> Unit,
    w: DashWidget,
) =
    detectHorizontalDragGestures(
        onDragEnd = WidgetSwipeDragEnd(dragAccumXDelegate),
        onDragCancel = WidgetSwipeDragCancel(dragAccumXDelegate),
        onHorizontalDrag = DragHorizontalChange(widgetsList, onSetWidgets, w, dragAccumXDelegate),
    )
