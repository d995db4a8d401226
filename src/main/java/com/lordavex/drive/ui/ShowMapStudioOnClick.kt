/*
 * Sets the shared map-studio flag to true on click, the same effect as OpenMapStudioOnClick.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the map studio. */
private class ShowMapStudioOnClick(private val mapStudioOpenDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { mapStudioOpenDelegate.value = true }
}
