/*
 * Callback that hides the keyboard by setting the shared visibility state to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MediaSourceHideKeyboardFirst(
    private val showKb: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showKb.value = false
    }
}
