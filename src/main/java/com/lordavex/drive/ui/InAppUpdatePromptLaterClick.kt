/*
 * Wraps the later callback as a no-argument function, forwarding each call unchanged.
 */
package com.lordavex.drive.ui

private class InAppUpdatePromptLaterClick(
    private val onLater: () -> Unit,
) : () -> Unit {
    override fun invoke() = onLater()
}
