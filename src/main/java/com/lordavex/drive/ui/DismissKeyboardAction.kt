/*
 * Hides the on-screen keyboard by setting the shared showKb flag to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class DismissKeyboardAction(
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKb.value = false
    }
}
