/*
 * Callback that only forwards to the supplied tile layout handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerTileLayoutAction(
    private val onTileLayout: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onTileLayout()
    }
}
