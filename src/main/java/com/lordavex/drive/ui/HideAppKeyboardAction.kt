/*
 * A callback whose only effect is setting the shared keyboard flag to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class HideAppKeyboardAction(private val showKb: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showKb.value = false }
}
