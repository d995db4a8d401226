/*
 * Adapts onClose to () -> Unit by calling it on each invoke.
 */
package com.lordavex.drive.ui

internal class TileLayoutPickerOnClose(private val onClose: () -> Unit) : () -> Unit { override fun invoke() = onClose() }
