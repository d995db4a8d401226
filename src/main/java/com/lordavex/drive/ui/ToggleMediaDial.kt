/*
 * Binds a keyed expand toggle to a no-argument action that always passes the key "MEDIA".
 */
package com.lordavex.drive.ui

internal class ToggleMediaDial(
    private val onToggleExpand: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onToggleExpand("MEDIA")
    }
}
