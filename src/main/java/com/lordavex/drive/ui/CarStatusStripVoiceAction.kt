/*
 * Status-strip button action that forwards each invocation to onVoice.
 */
package com.lordavex.drive.ui

internal class CarStatusStripVoiceAction(
    private val onVoice: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onVoice()
    }
}
