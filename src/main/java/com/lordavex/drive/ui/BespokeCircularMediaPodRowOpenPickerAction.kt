/*
 * Forwards a tap on the media pod row to the media picker callback.
 */
package com.lordavex.drive.ui

internal class BespokeCircularMediaPodRowOpenPickerAction(
    private val onOpenMediaPicker: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenMediaPicker()
}
