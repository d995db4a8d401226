/*
 * Click handler that calls the onAutoGo callback given at construction and adds nothing.
 */
package com.lordavex.drive.ui

internal class CarTouchKeyboardAutoGo(private val onAutoGo: () -> Unit) : () -> Unit {
    override fun invoke() { onAutoGo() }
}
