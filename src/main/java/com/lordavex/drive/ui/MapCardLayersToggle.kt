package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

// Toggles the layers panel and hides the report panel and search dock.
internal class MapCardLayersToggle(
    private val onShowLayers: (Boolean) -> Unit,
    private val showLayers: Boolean,
    private val onShowReport: (Boolean) -> Unit,
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // showLayers is captured at construction, so this flips that snapshot, not live state.
        onShowLayers(!showLayers)
        onShowReport(false)
        searchOpenDelegate.value = false
    }
}
