/*
 * Callback that empties the shared query text state when invoked.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MediaSourceClearQuery(
    private val query: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        query.value = ""
    }
}
