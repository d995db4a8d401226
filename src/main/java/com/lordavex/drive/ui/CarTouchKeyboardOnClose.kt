/*
 * Click handler that calls the onClose callback given at construction and adds nothing.
 */
package com.lordavex.drive.ui

internal class CarTouchKeyboardOnClose(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() { onClose() }
}
