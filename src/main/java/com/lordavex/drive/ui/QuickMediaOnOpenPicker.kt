/*
 * Forwards each invoke to onOpenPicker; it adds no logic of its own.
 */
package com.lordavex.drive.ui

private class QuickMediaOnOpenPicker(private val onOpenPicker: () -> Unit) : () -> Unit { override fun invoke() = onOpenPicker() }
