package com.lordavex.drive.ui

internal class ToggleMapTileExpand(private val onToggleExpand: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        // Every call passes the fixed key "MAP" to onToggleExpand.
        onToggleExpand("MAP")
    }
}
