/*
 * Callback that only forwards to the supplied dock toggle handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerToggleDockAction(
    private val onToggleDock: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onToggleDock()
    }
}
