/*
 * Sets the shared map-studio flag to true on click; a second click leaves it true.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the map studio. */
private class OpenMapStudioOnClick(private val mapStudioOpenDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { mapStudioOpenDelegate.value = true }
}
