/*
 * Flips the shared keyboard visibility flag each time it is invoked.
 */
package com.lordavex.drive.media

import androidx.compose.runtime.MutableState

internal class ToggleKeyboardAction(private val showKb: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showKb.value = !showKb.value
    }
}
