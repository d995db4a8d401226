/*
 * Status-strip callback with an empty body; invoking it changes nothing.
 */
package com.lordavex.drive.ui

internal object CarStatusStripNoOp4 : () -> Unit {
    override fun invoke() {
    }
}
