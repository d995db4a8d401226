/*
 * Callable that closes the menu, then opens the map studio, by flipping both shared flags.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class OpenMapStudioAction(
    private val menuOpen: MutableState<Boolean>,
    private val mapStudioOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { menuOpen.value = false; mapStudioOpen.value = true }
}
