/*
 * Forwards a media pod tap straight to the media picker callback.
 */
package com.lordavex.drive.ui

internal class BespokeCircularMediaPodOpenPickerAction(
    private val onOpenMediaPicker: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenMediaPicker()
}
