/*
 * Adapts the rear callback into a no-argument action that forwards each call.
 */
package com.lordavex.drive.ui

internal class GateRearAction(
    private val onRear: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRear()
    }
}
