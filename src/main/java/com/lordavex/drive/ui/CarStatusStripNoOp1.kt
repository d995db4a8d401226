package com.lordavex.drive.ui

/** Empty default callback for the status strip. */
internal object CarStatusStripNoOp1 : () -> Unit {
    /**
     * Ignores the call, so any strip slot can take it safely.
     */
    override fun invoke() {
    }
}
