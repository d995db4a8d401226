package com.lordavex.drive.ui

/** Removes the current widget from the widget list. */
internal class RemoveWidget(
    private val onSetWidgets: (List<DashWidget>) -> Unit,
    private val widgetsList: List<DashWidget>,
    private val w: DashWidget,
) : () -> Unit {
    /**
     * Unlike the swipe path, there is no size guard, so this can empty the list.
     */
    override fun invoke() { onSetWidgets(widgetsList - w) }
}
