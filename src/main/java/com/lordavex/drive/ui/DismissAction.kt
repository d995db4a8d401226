/*
 * Adapts the onDismiss callback into a function object that forwards each call.
 */
package com.lordavex.drive.ui

private class DismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDismiss()
}
