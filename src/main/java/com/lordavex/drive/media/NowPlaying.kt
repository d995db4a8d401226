/*
 * Snapshot of one media player's package, label, track, artwork and playing flag.
 */
package com.lordavex.drive.media

import android.graphics.Bitmap

data class NowPlaying(
    val pkg: String,
    val appLabel: String,     // "Spotify", "YouTube Music"…
    val title: String,
    val artist: String,
    val art: Bitmap?,
    val playing: Boolean,
)
