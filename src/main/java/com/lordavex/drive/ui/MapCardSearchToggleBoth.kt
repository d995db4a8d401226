/*
 * Flips the search dock open or closed and hides the layers and report panels either way, so
 * neither panel stays open beside search.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MapCardSearchToggleBoth(
    private val onShowLayers: (Boolean) -> Unit,
    private val onShowReport: (Boolean) -> Unit,
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        searchOpenDelegate.value = !searchOpenDelegate.value
        onShowLayers(false)
        onShowReport(false)
    }
}
