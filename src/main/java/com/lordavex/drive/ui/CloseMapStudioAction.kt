/*
 * Callable that closes the map studio by setting its flag false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class CloseMapStudioAction(private val mapStudioOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { mapStudioOpen.value = false }
}
