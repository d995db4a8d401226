/*
 * Stores one scale value sc and hands it to onSetCarUiScale per invoke.
 */
package com.lordavex.drive.ui

internal class TileLayoutPickerCarUiScale(private val onSetCarUiScale: (Float) -> Unit, private val sc: Float) : () -> Unit { override fun invoke() = onSetCarUiScale(sc) }
