/*
 * Closes the search dock, then runs the callback v, so v sees search already closed.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MapCardSearchCloseInvoke(
    private val v: () -> Unit,
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        searchOpenDelegate.value = false
        v()
    }
}
