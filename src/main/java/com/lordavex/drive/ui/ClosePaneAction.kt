/*
 * Callable action that closes the pane by clearing the shared pane-open state.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

@Suppress("ExtractClass")
class ClosePaneAction(
    private val paneOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        paneOpen.value = false
    }
}
