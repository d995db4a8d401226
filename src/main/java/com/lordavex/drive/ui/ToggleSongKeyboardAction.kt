/*
 * Flips the shared song-keyboard visibility state on each call, so two calls restore it.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ToggleSongKeyboardAction(
    private val showSongKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSongKb.value = !showSongKb.value
    }
}
