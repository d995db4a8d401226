/*
 * Click handler that calls the onVoice callback given at construction and adds nothing.
 */
package com.lordavex.drive.ui

internal class CarTouchKeyboardVoice(private val onVoice: () -> Unit) : () -> Unit {
    override fun invoke() { onVoice() }
}
