/*
 * Named function object that forwards each call to its lambda.
 */
package com.lordavex.drive.media

internal class NowPlayingNextAction(private val next: () -> Unit) : () -> Unit { override fun invoke() = next() }
