/*
 * Empty status-strip callback; invoking it takes no arguments and does nothing.
 */
package com.lordavex.drive.ui

internal object CarStatusStripNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
