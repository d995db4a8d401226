/*
 * Key handler that sends its character as a one-character string, then turns shift off, so shift
 * applies to a single key press.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class CarTouchKeyboardCharInput(
    private val onText: (String) -> Unit,
    private val ch: Char,
    private val shiftOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onText(ch.toString())
        if (shiftOn.value) {
            shiftOn.value = false
        }
    }
}
