/*
 * Another empty status-strip callback; calling it has no effect.
 */
package com.lordavex.drive.ui

internal object CarStatusStripNoOp3 : () -> Unit {
    override fun invoke() {
    }
}
