/*
 * Captures idx so goTo(idx) can run later as a no-argument action.
 */
package com.lordavex.drive.helium

internal class GoToSlotAction(private val goTo: (Int) -> Unit, private val idx: Int) : () -> Unit {
    override fun invoke() = goTo(idx)
}
