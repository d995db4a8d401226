/*
 * Writes DrivePage.APPS into the shared page state on click, replacing any current page.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Open the APPS page. */
private class ShowAppsPageOnClick(private val pageDelegate: MutableState<DrivePage>) : () -> Unit {
    override fun invoke() { pageDelegate.value = DrivePage.APPS }
}
