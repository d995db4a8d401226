/*
 * Click handler that calls the onBackspace callback given at construction and adds nothing.
 */
package com.lordavex.drive.ui

internal class CarTouchKeyboardBackspace(private val onBackspace: () -> Unit) : () -> Unit {
    override fun invoke() { onBackspace() }
}
