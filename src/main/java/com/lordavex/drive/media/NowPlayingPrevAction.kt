package com.lordavex.drive.media

// One instance per action, so each callback keeps a stable identity.
internal class NowPlayingPrevAction(private val prev: () -> Unit) : () -> Unit { override fun invoke() = prev() }
