package com.lordavex.drive.ui

/** Invokes the widget edit callback. */
internal class OnEditWidgets(private val onEditWidgets: () -> Unit) : () -> Unit {
    /**
     * Forwards to the supplied callback and adds no behaviour of its own.
     */
    override fun invoke() = onEditWidgets()
}
