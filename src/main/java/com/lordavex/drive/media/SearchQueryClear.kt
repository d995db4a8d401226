/*
 * Resets the search query to an empty string when invoked.
 */
package com.lordavex.drive.media

import androidx.compose.runtime.MutableState

internal class SearchQueryClear(private val searchQuery: MutableState<String>) : () -> Unit {

    override fun invoke() {
        searchQuery.value = ""
    }
}
