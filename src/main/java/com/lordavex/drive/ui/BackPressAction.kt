/*
 * Handles a back press by closing an open pane in compact layout, otherwise delegating to onBack.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

@Suppress("ExtractClass")
class BackPressAction(
    private val compact: Boolean,
    private val onBack: () -> Unit,
    private val paneOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (compact && paneOpen.value) {
            paneOpen.value = false
        } else {
            onBack()
        }
    }
}
