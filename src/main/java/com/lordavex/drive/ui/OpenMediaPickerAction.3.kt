/*
 * Wraps a callback as a no-argument function object that forwards each invocation.
 */
package com.lordavex.drive.ui

internal class OpenMediaPickerAction(private val onOpenMediaPicker: () -> Unit) : () -> Unit {
    override fun invoke() = onOpenMediaPicker()
}
