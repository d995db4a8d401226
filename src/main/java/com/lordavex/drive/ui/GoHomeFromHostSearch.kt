/*
 * Writes DrivePage.HOME into the shared page state on click, whatever page was showing before.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Navigate to the home page. */
private class GoHomeFromHostSearch(private val pageDelegate: MutableState<DrivePage>) : () -> Unit {
    override fun invoke() { pageDelegate.value = DrivePage.HOME }
}
