/*
 * Captures font scale fs and passes it to onSetFontScale on invoke.
 */
package com.lordavex.drive.ui

internal class TileLayoutPickerFontScale(private val onSetFontScale: (Float) -> Unit, private val fs: Float) : () -> Unit { override fun invoke() = onSetFontScale(fs) }
