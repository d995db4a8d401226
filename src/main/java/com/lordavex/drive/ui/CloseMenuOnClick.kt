/*
 * Click callback that writes false to the shared menu state; repeated calls change nothing.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Close the menu. */
private class CloseMenuOnClick(private val menuOpenDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpenDelegate.value = false }
}
