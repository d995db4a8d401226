/*
 * Key handler that sends a single space string through onText.
 */
package com.lordavex.drive.ui

internal class CarTouchKeyboardSpace(private val onText: (String) -> Unit) : () -> Unit {
    override fun invoke() { onText(" ") }
}
