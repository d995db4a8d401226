/*
 * Writes false to the shared AmniMap flag on click, so repeated clicks keep it off.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Turn off the AmniMap view. */
private class DisableAmniMapOnClick(private val useAmniMapDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { useAmniMapDelegate.value = false }
}
