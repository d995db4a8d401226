package com.lordavex.drive.ui

/** Status-strip button action that forwards to [onOpenLayout]. */
internal class CarStatusStripOpenLayoutAction(
    private val onOpenLayout: () -> Unit,
) : () -> Unit {
    /**
     * Holds no state, so every tap reaches onOpenLayout unchanged.
     */
    override fun invoke() {
        onOpenLayout()
    }
}
