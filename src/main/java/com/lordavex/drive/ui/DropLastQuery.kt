/*
 * Deletes the query's last character; an empty query simply stays empty.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class DropLastQuery(private val query: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setQuery(query, getQuery(query).dropLast(1))
    }
}
