package com.lordavex.drive.ui

/** No-op int change handler. */
private object OnIntChanged : (Int) -> Unit {
    /**
     * Discards every value, so no state changes from this callback.
     */
    override fun invoke(i: Int) {}
}
