package com.lordavex.drive.ui

private class OpenDetailsAction(private val onOpenDetails: () -> Unit) : () -> Unit {
    /**
     * Forwards to onOpenDetails, with no arguments or added logic.
     */
    override fun invoke() = onOpenDetails()
}
