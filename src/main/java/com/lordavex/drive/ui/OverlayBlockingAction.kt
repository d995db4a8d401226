package com.lordavex.drive.ui

import com.lordavex.drive.launcher.CarEmbed

/** Tell the car embed whether an overlay is open. */
internal class OverlayBlockingAction(private val anyOverlayOpen: Boolean) : () -> Unit {
    override fun invoke() {
        // Sets the shared CarEmbed flag directly, so the last value written wins.
        CarEmbed.overlayBlocking = anyOverlayOpen
    }
}
