/*
 * Callback that applies the font scale value fixed at construction.
 */
package com.lordavex.drive.ui

internal class MenuDrawerFontScale(
    private val onSetFontScale: (Float) -> kotlin.Unit,
    private val fs: Float,
) : () -> kotlin.Unit {

    override fun invoke() {
        onSetFontScale(fs)
    }
}
