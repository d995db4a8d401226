package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class WidgetReorderDrag(private val idx: Int, private val widgetsList: List<DashWidget>, private val onSetWidgets: (List<DashWidget>) -> Unit, private val dragAccumY: MutableState<Float>) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(change: PointerInputChange, f: Float) {
        // Marks the event consumed so other pointer handlers don't also act on it.
        change.consume()
        dragAccumY.value = dragAccumY.value + f
        // Swap with the neighbouring widget once the drag passes the threshold.
        if (dragAccumY.value > 44f && idx < widgetsList.lastIndex) {
            // widgetsList is read-only, so the swap works on a copy.
            val l = widgetsList.toMutableList()
            l[idx] = l[idx + 1].also { l[idx + 1] = l[idx] }
            // After a swap, another 44 units are needed before the next move.
            dragAccumY.value = 0f
            onSetWidgets(l)
        } else {
            if (dragAccumY.value < -44f && idx > 0) {
                val l = widgetsList.toMutableList()
                l[idx] = l[idx - 1].also { l[idx - 1] = l[idx] }
                dragAccumY.value = 0f
                onSetWidgets(l)
                return
            }
        }
    }
}
