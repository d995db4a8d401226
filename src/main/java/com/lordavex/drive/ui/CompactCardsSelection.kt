/*
 * Binds a fixed flag c to onCompactCards, so each zero-argument invoke forwards that stored value.
 */
package com.lordavex.drive.ui

internal class CompactCardsSelection(private val onCompactCards: Function1<Boolean, Unit>, private val c: Boolean) : Function0<Unit> {

    override fun invoke() {
        onCompactCards(c)
    }
}
