package com.lordavex.drive.ui

/** Invokes the media picker callback from the media card. */
internal class MediaCardSourceAction(private val onOpenPicker: () -> Unit) : () -> Unit {
    /**
     * Forwards to the supplied callback and adds no behaviour of its own.
     */
    override fun invoke() = onOpenPicker()
}
