/*
 * Wraps onClose as a function object whose invoke calls it once per call.
 */
package com.lordavex.drive.ui

internal class SheetCloseAction(
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClose()
    }
}
