/*
 * Layout-change callback that saves the chosen tile layout through the theme store, launching the
 * write on the given scope so the caller doesn't wait.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.ui.TileLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TileLayoutChanged(
    private val scope: CoroutineScope,
    private val app: AmniDriveApp,
) : (TileLayout) -> Unit {
    override fun invoke(layout: TileLayout) {
        scope.launch { app.themeStore.setTileLayout(layout) }
    }
}
