/*
 * Sets the shared menu flag to true; CloseMenuOnClick writes false to close it.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the menu. */
private class ShowMenuOnClick(private val menuOpenDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpenDelegate.value = true }
}
