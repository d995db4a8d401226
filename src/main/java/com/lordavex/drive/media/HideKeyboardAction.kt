/*
 * Closes the on-screen keyboard by setting the shared showKb flag to false.
 */
package com.lordavex.drive.media

import androidx.compose.runtime.MutableState

internal class HideKeyboardAction(private val showKb: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showKb.value = false
    }
}
