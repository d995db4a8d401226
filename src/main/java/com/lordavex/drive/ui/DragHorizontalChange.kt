/*
 * Adds each horizontal drag step to shared state and removes this widget from the list once the
 * running total exceeds 75 pixels in either direction.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.input.pointer.PointerInputChange

/** Consumes horizontal drag and dismisses the widget past the threshold. */
internal class DragHorizontalChange(
    private val widgetsList: List<DashWidget>,
    private val onSetWidgets: (List<DashWidget>) -> Unit,
    private val w: DashWidget,
    private val dragAccumXDelegate: androidx.compose.runtime.MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        dragAccumXDelegate.value = dragAccumXDelegate.value + dragAmount
        // Removal requires two or more widgets, so the last widget stays; for example, drags of
        // +40 then +40 reach 80 and remove it.
        if (kotlin.math.abs(dragAccumXDelegate.value) > 75f && widgetsList.size > 1) {
            dragAccumXDelegate.value = 0f
            onSetWidgets(widgetsList - w)
        }
    }
}
