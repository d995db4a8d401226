package com.lordavex.drive.ui

/** Invokes the map/media swap toggle callback. */
internal class ToggleSwapMapMedia(private val onToggleSwapMapMedia: () -> Unit) : () -> Unit {
    /**
     * Forwards to the supplied callback and adds no behaviour of its own.
     */
    override fun invoke() = onToggleSwapMapMedia()
}
