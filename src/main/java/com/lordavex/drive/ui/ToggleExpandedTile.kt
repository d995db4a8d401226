package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Expands the tile with the given id, or collapses it if it is already expanded. */
private class ToggleExpandedTile(private val expandedTileDelegate: MutableState<String?>) : (String) -> Unit {
    /**
     * Example: with "a" expanded, clicking "a" gives null and clicking "b" gives "b".
     */
    override fun invoke(id: String) { expandedTileDelegate.value = if (expandedTileDelegate.value == id) null else id }
}
