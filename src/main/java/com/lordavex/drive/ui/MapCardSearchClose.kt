/*
 * Sets the passed-in search-open state to false; calling it when search is already closed changes
 * nothing.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

// Closes the search dock.
internal class MapCardSearchClose(
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        searchOpenDelegate.value = false
    }
}
