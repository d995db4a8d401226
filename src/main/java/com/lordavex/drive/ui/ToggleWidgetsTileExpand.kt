package com.lordavex.drive.ui

internal class ToggleWidgetsTileExpand(private val onToggleExpand: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        // Every call passes the fixed key "WIDGETS" to onToggleExpand.
        onToggleExpand("WIDGETS")
    }
}
