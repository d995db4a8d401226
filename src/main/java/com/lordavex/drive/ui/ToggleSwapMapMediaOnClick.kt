/*
 * Passes the inverse of theme.swapMapMedia to the setter callback instead of writing any state
 * itself.
 */
package com.lordavex.drive.ui

/** Toggle the theme's swap-map-media setting. */
private class ToggleSwapMapMediaOnClick(
    private val onSetSwapMapMedia: (Boolean) -> Unit,
    private val theme: UiTheme,
) : () -> Unit {
    override fun invoke() { onSetSwapMapMedia(!theme.swapMapMedia) }
}
