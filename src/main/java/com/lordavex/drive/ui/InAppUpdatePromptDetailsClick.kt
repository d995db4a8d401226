/*
 * Wraps the details callback as a plain no-argument function object.
 */
package com.lordavex.drive.ui

private class InAppUpdatePromptDetailsClick(
    private val onOpenDetails: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenDetails()
}
