/*
 * Click handler that calls the onClear callback given at construction and adds nothing.
 */
package com.lordavex.drive.ui

internal class CarTouchKeyboardOnClear(private val onClear: () -> Unit) : () -> Unit {
    override fun invoke() { onClear() }
}
