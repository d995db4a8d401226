/*
 * Flips the shared AmniMap flag on each click by reading its current value first, so true becomes
 * false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Toggle the AmniMap view. */
private class ToggleAmniMapOnClick(private val useAmniMapDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { useAmniMapDelegate.value = !useAmniMapDelegate.value }
}
