package com.lordavex.drive.ui

/**
 * Each call runs onClose; this wrapper holds no state of its own.
 */
private class TileLayoutPickerOnClose(private val onClose: () -> Unit) : () -> Unit { override fun invoke() = onClose() }
