/*
 * Boolean callback that stores its argument directly in the shared layers state, so the caller
 * picks visibility.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Shows or hides the layers. */
internal class SetShowLayersAction(
    private val showLayersDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) { showLayersDelegate.value = show }
}
