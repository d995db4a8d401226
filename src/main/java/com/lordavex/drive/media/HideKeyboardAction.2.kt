package com.lordavex.drive.media

import androidx.compose.runtime.MutableState

/**
 * Close callback for the search keyboard; the typed query is kept.
 */
internal class HideKeyboardAction(
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKb.value = false
    }
}
