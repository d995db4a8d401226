/*
 * Click handler that hides the keyboard by setting the shared showKb state to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class AmniMapEmbedTileHideKb(private val showKb: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showKb.value = false
    }
}
