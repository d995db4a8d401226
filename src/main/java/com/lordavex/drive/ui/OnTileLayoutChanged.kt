package com.lordavex.drive.ui

/** No-op tile-layout change handler. */
private object OnTileLayoutChanged : (TileLayout) -> Unit {
    /**
     * Discards every layout, so tile-layout changes have no effect here.
     */
    override fun invoke(t: TileLayout) {}
}
