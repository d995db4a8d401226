/*
 * Named function object forwarding each call to its play/pause lambda.
 */
package com.lordavex.drive.media

internal class NowPlayingPlayPauseAction(private val playPause: () -> Unit) : () -> Unit { override fun invoke() = playPause() }
