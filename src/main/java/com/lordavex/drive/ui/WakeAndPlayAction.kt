package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.media.MediaBrowserHub

/**
 * Defers one wakeAndPlay call, for a single package and an optional mix, until the function object
 * is invoked.
 */
private class WakeAndPlayAction(
    private val ctx: Context,
    private val activePkg: String,
    private val mix: String?,
) : () -> Unit {
    override fun invoke() {
        MediaBrowserHub.wakeAndPlay(ctx, activePkg, mix)
    }
}
