/*
 * Click handler that flips the shared symMode state between on and off.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class CarTouchKeyboardSymToggle(private val symMode: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { symMode.value = !symMode.value }
}
