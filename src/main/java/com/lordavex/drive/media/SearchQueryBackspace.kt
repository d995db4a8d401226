/*
 * Removes the last character of the search query; an empty query stays empty.
 */
package com.lordavex.drive.media

import androidx.compose.runtime.MutableState

internal class SearchQueryBackspace(private val searchQuery: MutableState<String>) : () -> Unit {

    override fun invoke() {
        searchQuery.value = searchQuery.value.dropLast(1)
    }
}
