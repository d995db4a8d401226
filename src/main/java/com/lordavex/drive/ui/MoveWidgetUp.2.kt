package com.lordavex.drive.ui

/** Moves the current widget up one slot. */
internal class MoveWidgetUp(
    private val widgetsList: List<DashWidget>,
    private val idx: Int,
    private val onSetWidgets: (List<DashWidget>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Swaps in a fresh copy, not in the captured list.
        val l = widgetsList.toMutableList()
        // Swaps slots idx-1 and idx, so idx must be at least 1.
        l[idx] = l[idx - 1].also { l[idx - 1] = l[idx] }
        onSetWidgets(l)
    }
}
