/*
 * Callback that only forwards to the supplied close handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerCloseAction(
    private val onClose: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onClose()
    }
}
