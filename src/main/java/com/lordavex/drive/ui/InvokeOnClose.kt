/*
 * Wraps onClose in a zero-argument callback that forwards each invocation to it.
 */
package com.lordavex.drive.ui

internal class InvokeOnClose(private val onClose: Function0<Unit>) : Function0<Unit> {

    override fun invoke() {
        onClose()
    }
}
