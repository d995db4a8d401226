/*
 * Callback that takes the compact flag and ignores it, so invoking it changes nothing.
 */
package com.lordavex.drive.ui

internal object CompactCardsNoOp : Function1<Boolean, Unit> {

    override fun invoke(compact: Boolean) {
    }
}
