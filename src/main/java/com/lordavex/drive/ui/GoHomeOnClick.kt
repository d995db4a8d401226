package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Navigate to the home page. */
private class GoHomeOnClick(private val pageDelegate: MutableState<DrivePage>) : () -> Unit {
    /**
     * Writes through the shared page state, so every reader switches to HOME.
     */
    override fun invoke() { pageDelegate.value = DrivePage.HOME }
}
