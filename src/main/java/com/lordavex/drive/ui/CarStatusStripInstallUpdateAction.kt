/*
 * Status-strip action that forwards each invocation to onInstallUpdate.
 */
package com.lordavex.drive.ui

internal class CarStatusStripInstallUpdateAction(
    private val onInstallUpdate: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onInstallUpdate()
    }
}
