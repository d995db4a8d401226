/*
 * Callback that only forwards to the supplied swap toggle handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerToggleSwapAction(
    private val onToggleSwap: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onToggleSwap()
    }
}
