/*
 * Turns a tap on a browse node into a no-argument function. Folders go to loadFolder, which gets
 * the shared path stack, browser and item list. Other nodes play through the current media
 * controller.
 */
package com.lordavex.drive.media

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.launcher.AppEntry

/** Opens a folder node, or plays a playable one. */
internal class FolderOrPlayAction(
    private val folder: Boolean,
    private val node: BrowseNode,
    private val ctx: Context,
    private val app: AppEntry,
    private val pathStack: SnapshotStateList<Pair<String, String>>,
    private val browser: MutableState<MediaBrowserCompat?>,
    private val items: SnapshotStateList<BrowseNode>,
    private val ctrl: MutableState<MediaControllerCompat?>,
) : () -> Unit {
    override fun invoke() {
        if (folder) {
            loadFolder(pathStack, browser, items, node.id, node.title, true)
        } else {
            val t = ctrl.value?.transportControls
            if (t != null) {
                t.playFromMediaId(node.id, null)
            } else {
                // With no connected controller there is no transport to call. Playback then goes
                // through the hub, keyed by the app's package name and the node's title instead of
                // its id.
                com.lordavex.drive.media.MediaBrowserHub.wakeAndPlay(
                    ctx,
                    app.packageName,
                    node.title,
                )
            }
        }
    }
}
