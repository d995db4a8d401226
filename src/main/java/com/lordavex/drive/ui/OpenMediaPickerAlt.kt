/*
 * Wraps the media-picker callback as a no-argument function object that forwards each call
 * unchanged.
 */
package com.lordavex.drive.ui

internal class OpenMediaPickerAlt(
    private val onOpenMediaPicker: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenMediaPicker()
    }
}
