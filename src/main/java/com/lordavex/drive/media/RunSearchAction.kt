/*
 * Submits the typed query through runSongSearch with the current controller, then hides the
 * keyboard.
 */
package com.lordavex.drive.media

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class RunSearchAction(
    private val searchQuery: MutableState<String>,
    private val app: AppEntry,
    private val ctx: Context,
    private val ctrl: MutableState<MediaControllerCompat?>,
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        runSongSearch(app, ctx, ctrl, searchQuery.value)
        // The keyboard is hidden only after runSongSearch returns; if that call throws, it stays
        // open.
        showKb.value = false
    }
}
