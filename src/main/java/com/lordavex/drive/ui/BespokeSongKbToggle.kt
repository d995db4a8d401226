/*
 * Each call flips the shared Boolean state, so calls alternate between true and false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class BespokeSongKbToggle(
    private val showSongKbDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
showSongKbDelegate.value = !showSongKbDelegate.value
    }
}
