/*
 * Binds a keyed expand toggle to a no-argument action that always passes the key "MAP".
 */
package com.lordavex.drive.ui

internal class ToggleMapExpand(
    private val onToggleExpand: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onToggleExpand("MAP")
    }
}
