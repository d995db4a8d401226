/*
 * Reacts to a media browser connecting, dropping or failing by writing into Compose state shared
 * with the tile. On connect it builds a controller from the browser's session token and registers
 * MediaControllerCallback on it. It then publishes the controller through both cRef and ctrl,
 * copies the current playback values in, and opens the browser's root folder. Suspension and
 * failure both mark the tile disconnected and show the same start prompt.
 */
package com.lordavex.drive.media

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.launcher.AppEntry
import kotlin.jvm.internal.Ref

internal class MediaConnectionCallback(
    private val bRef: Ref.ObjectRef<MediaBrowserCompat?>,
    private val connected: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val ctx: Context,
    private val mcCb: MediaControllerCallback,
    private val cRef: Ref.ObjectRef<MediaControllerCompat?>,
    private val ctrl: MutableState<MediaControllerCompat?>,
    private val localTitle: MutableState<String>,
    private val localArtist: MutableState<String>,
    private val localArt: MutableState<Bitmap?>,
    private val durMs: MutableState<Long>,
    private val pState: MutableState<PlaybackStateCompat?>,
    private val localPlaying: MutableState<Boolean>,
    private val pathStack: SnapshotStateList<Pair<String, String>>,
    private val app: AppEntry,
    private val browser: MutableState<MediaBrowserCompat?>,
    private val items: SnapshotStateList<BrowseNode>,
) : MediaBrowserCompat.ConnectionCallback() {

    override fun onConnected() {
        // Nothing is marked connected while bRef still holds no browser.
        val b = bRef.element ?: return
        connected.value = true
        statusText.value = ""
        // Controller setup is guarded on its own: if it throws, the error is only logged,
        // connected stays true and the root folder still loads.
        runCatching {
            val mc = MediaControllerCompat(ctx, b.sessionToken)
            mc.registerCallback(mcCb)
            cRef.element = mc
            ctrl.value = mc
            syncFromController(localTitle, localArtist, localArt, durMs, pState, localPlaying, mc)
            // Ask the player to get ready when nothing is playing yet
            if (!localPlaying.value) mc.transportControls.prepare()
        }.onFailure { Log.w("Amni.MediaHub", "controller attach fail: ${it.message}") }
        // The root id is read under runCatching and skipped when blank, which leaves the folder
        // list untouched. Otherwise the path stack is cleared first, so the root begins a fresh
        // path.
        runCatching { b.root }.getOrNull()?.takeIf { it.isNotBlank() }?.let { rootId ->
            pathStack.clear()
            loadFolder(pathStack, browser, items, rootId, app.label, true)
        }
    }

    override fun onConnectionSuspended() {
        connected.value = false
        statusText.value = "Tap play to start ${app.label}"
    }

    override fun onConnectionFailed() {
        connected.value = false
        statusText.value = "Tap play to start ${app.label}"
    }
}
