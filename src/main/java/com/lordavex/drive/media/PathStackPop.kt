/*
 * Goes back one folder: drops the top path entry, then reloads the new top entry's id and title
 * through loadFolder.
 */
package com.lordavex.drive.media

import android.support.v4.media.MediaBrowserCompat
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PathStackPop(
    private val pathStack: SnapshotStateList<Pair<String, String>>,
    private val browser: MutableState<MediaBrowserCompat?>,
    private val items: SnapshotStateList<BrowseNode>,
) : () -> Unit {

    override fun invoke() {
        // Needs at least two entries; with only one, last() throws NoSuchElementException after
        // the removal.
        pathStack.removeAt(pathStack.lastIndex)
        val r = pathStack.last()
        loadFolder(pathStack, browser, items, r.first, r.second, false)
    }
}
