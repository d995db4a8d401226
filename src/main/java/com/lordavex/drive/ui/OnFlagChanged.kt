package com.lordavex.drive.ui

/** No-op flag change handler. */
private object OnFlagChanged : (Boolean) -> Unit {
    /**
     * Discards both true and false, so toggling has no effect here.
     */
    override fun invoke(b: Boolean) {}
}
