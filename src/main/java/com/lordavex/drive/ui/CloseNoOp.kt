/*
 * Zero-argument close callback whose invoke does nothing and returns Unit.
 */
package com.lordavex.drive.ui

internal object CloseNoOp : Function0<Unit> {

    override fun invoke() {
    }
}
