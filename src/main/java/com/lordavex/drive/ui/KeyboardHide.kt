/*
 * Hides the keyboard by setting the shared showKb state to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class KeyboardHide(private val showKb: MutableState<Boolean>) : Function0<Unit> {

    override fun invoke() {
        showKb.value = false
    }
}
