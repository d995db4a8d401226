/*
 * Menu-entry callable that asks the setter to invert the theme's swap-map-media flag.
 */
package com.lordavex.drive.ui

private class ToggleSwapMapMediaFromMenuAction(
    private val onSetSwapMapMedia: (Boolean) -> Unit,
    private val theme: UiTheme
) : () -> Unit {
    override fun invoke() { onSetSwapMapMedia(!theme.swapMapMedia) }
}
