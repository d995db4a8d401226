package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

// Toggles the search dock and hides the layers and report panels.
internal class MapCardSearchToggle(
    private val onShowLayers: (Boolean) -> Unit,
    private val onShowReport: (Boolean) -> Unit,
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Both panels are hidden on every call, whether search opens or closes.
        searchOpenDelegate.value = !searchOpenDelegate.value
        onShowLayers(false)
        onShowReport(false)
    }
}
