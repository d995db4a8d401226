package com.lordavex.drive.ui

/** Moves the current widget down one slot. */
internal class MoveWidgetDown(
    private val widgetsList: List<DashWidget>,
    private val idx: Int,
    private val onSetWidgets: (List<DashWidget>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Swaps in a fresh copy, not in the captured list.
        val l = widgetsList.toMutableList()
        // Swaps slots idx and idx+1, so idx+1 must be below the list size.
        l[idx] = l[idx + 1].also { l[idx + 1] = l[idx] }
        onSetWidgets(l)
    }
}
