/*
 * Click handler that calls the onEnter callback given at construction and adds nothing.
 */
package com.lordavex.drive.ui

internal class CarTouchKeyboardEnter(private val onEnter: () -> Unit) : () -> Unit {
    override fun invoke() { onEnter() }
}
