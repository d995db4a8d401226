/*
 * Keeps the shared now-playing state in step with the media controller. Metadata and
 * playback-state changes both trigger the same full resync through syncFromController. That resync
 * reads the controller from cRef when the event fires and ignores the argument passed in. So cRef
 * must already hold the controller this callback is registered on.
 */
package com.lordavex.drive.media

import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class MediaControllerCallback(
    private val cRef: Ref.ObjectRef<MediaControllerCompat?>,
    private val localTitle: MutableState<String>,
    private val localArtist: MutableState<String>,
    private val localArt: MutableState<Bitmap?>,
    private val durMs: MutableState<Long>,
    private val pState: MutableState<PlaybackStateCompat?>,
    private val localPlaying: MutableState<Boolean>,
) : MediaControllerCompat.Callback() {

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        syncFromController(localTitle, localArtist, localArt, durMs, pState, localPlaying, cRef.element)
    }

    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        syncFromController(localTitle, localArtist, localArt, durMs, pState, localPlaying, cRef.element)
    }
}
