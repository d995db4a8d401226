package com.lordavex.drive.ui

import android.content.Context

import androidx.compose.runtime.MutableState

/** Load MapStudio and sync its theme and map shape with the dashboard. */
internal fun syncMapStudioTheme(
    ctxRoot: Context,
    layout: TileLayout,
    p: AmniPalette,
    expandedTile: MutableState<String?>,
) {
    AmniMapStudio.ensureLoaded(ctxRoot)
    // An expanded map tile always uses "rect", overriding the layout's own map shape.
    val shape = if (expandedTile.value == "MAP") "rect" else layout.mapShape
    AmniMapStudio.syncHostTheme(ctxRoot, p.isLight, shape)
}
