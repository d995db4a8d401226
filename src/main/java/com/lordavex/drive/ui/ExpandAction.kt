/*
 * Wraps a no-argument callback as a function object that forwards every invocation unchanged.
 */
package com.lordavex.drive.ui

internal class ExpandAction(
    private val onExpand: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onExpand()
    }
}
