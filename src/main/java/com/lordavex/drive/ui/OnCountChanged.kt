package com.lordavex.drive.ui

/** No-op count change handler. */
private object OnCountChanged : (Int) -> Unit {
    /**
     * Discards every count, including zero and negatives, with no effect.
     */
    override fun invoke(i: Int) {}
}
