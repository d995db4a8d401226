/*
 * Layers toggle that also hides the report panel and closes the search dock.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MapCardLayersToggleAlt(
    private val onShowLayers: (Boolean) -> Unit,
    private val showLayers: Boolean,
    private val onShowReport: (Boolean) -> Unit,
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Negates the showLayers captured at construction, not a live value.
        onShowLayers(!showLayers)
        onShowReport(false)
        searchOpenDelegate.value = false
    }
}
