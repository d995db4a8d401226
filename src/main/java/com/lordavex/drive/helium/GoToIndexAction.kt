/*
 * Captures i so goTo(i) can run later as a no-argument action.
 */
package com.lordavex.drive.helium

internal class GoToIndexAction(private val goTo: (Int) -> Unit, private val i: Int) : () -> Unit {
    override fun invoke() = goTo(i)
}
