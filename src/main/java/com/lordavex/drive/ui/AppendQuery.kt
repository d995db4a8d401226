/*
 * Appends text to the query state, keeping only the first 32 characters.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class AppendQuery(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setQuery(query, (getQuery(query) + it).take(32))
    }
}
