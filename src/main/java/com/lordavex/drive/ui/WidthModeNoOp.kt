/*
 * Width-mode callback that accepts an Int and ignores it, doing nothing.
 */
package com.lordavex.drive.ui

internal object WidthModeNoOp : Function1<Int, Unit> {

    override fun invoke(width: Int) {
    }
}
