/*
 * Callable that asks the setter to invert the theme's current swap-map-media flag.
 */
package com.lordavex.drive.ui

private class ToggleSwapMapMediaAction(
    private val onSetSwapMapMedia: (Boolean) -> Unit,
    private val theme: UiTheme
) : () -> Unit {
    override fun invoke() { onSetSwapMapMedia(!theme.swapMapMedia) }
}
