/*
 * Adapts the passenger callback into a no-argument action that forwards each call.
 */
package com.lordavex.drive.ui

internal class GatePassengerAction(
    private val onPassenger: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPassenger()
    }
}
