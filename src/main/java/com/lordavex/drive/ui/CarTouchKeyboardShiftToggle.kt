/*
 * Click handler that flips the shared shiftOn state between on and off.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class CarTouchKeyboardShiftToggle(private val shiftOn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { shiftOn.value = !shiftOn.value }
}
