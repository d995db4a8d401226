/*
 * Binds a fixed mode m to onWidthMode, so each zero-argument invoke forwards that mode.
 */
package com.lordavex.drive.ui

internal class WidthModeSelection(private val onWidthMode: Function1<Int, Unit>, private val m: Int) : Function0<Unit> {

    override fun invoke() {
        onWidthMode(m)
    }
}
