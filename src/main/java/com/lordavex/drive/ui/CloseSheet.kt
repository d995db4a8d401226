/*
 * Click handler that simply forwards each tap to the onClose callback.
 */
package com.lordavex.drive.ui

class CloseSheet(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClose()
    }
}
