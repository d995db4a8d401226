package com.lordavex.drive.ui

internal class ToggleMediaTileExpand(private val onToggleExpand: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        // Every call passes the fixed key "MEDIA" to onToggleExpand.
        onToggleExpand("MEDIA")
    }
}
