/*
 * Zero-argument handler that runs the onEnd callback on every invocation.
 */
package com.lordavex.drive.ui

private class DirectionsPaneEndAction(private val onEnd: () -> Unit) : () -> Unit {
    override fun invoke() {
        onEnd()
    }
}
