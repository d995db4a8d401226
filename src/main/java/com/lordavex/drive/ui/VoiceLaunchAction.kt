package com.lordavex.drive.ui

/** Starts the voice launch when its wheel item is tapped. */
private class VoiceLaunchAction(private val onVoiceLaunch: () -> Unit) : () -> Unit {
    /**
     * Each tap is forwarded unchanged, since voice launch takes no item argument.
     */
    override fun invoke() = onVoiceLaunch()
}
