/*
 * Appends typed text to the search query, capped at 80 characters.
 */
package com.lordavex.drive.media

import androidx.compose.runtime.MutableState

internal class SearchQueryAppend(private val searchQuery: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        // take keeps the first 80 characters: a 78-character query plus "abc" drops the "c".
        searchQuery.value = (searchQuery.value + it).take(80)
    }
}
