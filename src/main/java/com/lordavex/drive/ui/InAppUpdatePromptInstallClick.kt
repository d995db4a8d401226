/*
 * Wraps the install callback as a no-argument function object, forwarding each call.
 */
package com.lordavex.drive.ui

private class InAppUpdatePromptInstallClick(
    private val onInstallNow: () -> Unit,
) : () -> Unit {
    override fun invoke() = onInstallNow()
}
