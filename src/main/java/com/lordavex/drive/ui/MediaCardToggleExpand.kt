package com.lordavex.drive.ui

/** Toggles media card expand/collapse. */
internal class MediaCardToggleExpand(private val onToggleExpand: () -> Unit) : () -> Unit {
    /**
     * Forwards to the supplied callback and adds no behaviour of its own.
     */
    override fun invoke() = onToggleExpand()
}
