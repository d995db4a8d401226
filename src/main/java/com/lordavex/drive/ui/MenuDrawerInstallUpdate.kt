/*
 * Callback that only forwards to the supplied update-install handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerInstallUpdate(
    private val onInstallUpdate: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onInstallUpdate()
    }
}
