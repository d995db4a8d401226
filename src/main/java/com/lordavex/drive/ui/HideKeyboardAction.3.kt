/*
 * Sets the shared showKb flag to false, which hides the on-screen keyboard.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class HideKeyboardAction(
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKb.value = false
    }
}
