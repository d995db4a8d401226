package com.lordavex.drive.ui

// Closes the keyboard, then starts voice input.
internal class KeyboardCloseAndVoice(
    private val onClose: () -> Unit,
    private val onVoice: () -> Unit,
) : () -> Unit {
    /**
     * Runs onClose before onVoice; if onClose throws, onVoice never runs.
     */
    override fun invoke() { onClose(); onVoice() }
}
