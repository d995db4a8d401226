package com.lordavex.drive

import com.lordavex.drive.ui.TileLayout

/**
 * Settings: persist the launcher-grid tile layout in the theme store.
 */
suspend fun setTileLayout(app: AmniDriveApp, v: TileLayout) {
    // Suspends while the theme store writes, so call from a coroutine.
    app.themeStore.setTileLayout(v)
}
