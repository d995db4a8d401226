/*
 * Click handler that flips the shared showKb state between shown and hidden.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class EmbeddedAppMediaTileToggleKb(private val showKb: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showKb.value = !showKb.value }
}
