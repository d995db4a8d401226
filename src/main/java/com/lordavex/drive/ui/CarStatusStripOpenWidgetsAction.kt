/*
 * Status-strip button action that forwards each invocation to onOpenWidgets.
 */
package com.lordavex.drive.ui

internal class CarStatusStripOpenWidgetsAction(
    private val onOpenWidgets: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenWidgets()
    }
}
