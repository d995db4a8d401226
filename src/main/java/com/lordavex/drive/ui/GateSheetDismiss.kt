package com.lordavex.drive.ui

/** No-op action for the gate sheet. */
private object GateSheetDismiss : () -> Unit {
    /**
     * Nothing happens on dismiss, and the caller's state is left as it was.
     */
    override fun invoke() {}
}
