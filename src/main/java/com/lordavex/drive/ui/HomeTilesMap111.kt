package com.lordavex.drive.ui

internal class HomeTilesMap111(private val onToggleExpand: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        // Every call passes the fixed key "MAP" to onToggleExpand.
        onToggleExpand("MAP")
    }
}
