/*
 * Callable toggling dock position: 0 becomes 1, and any other value becomes 0.
 */
package com.lordavex.drive.ui

private class ToggleDockPositionAction(
    private val onSetDockPosition: (Int) -> Unit,
    private val theme: UiTheme
) : () -> Unit {
    override fun invoke() { onSetDockPosition(if (theme.dockPosition == 0) 1 else 0) }
}
