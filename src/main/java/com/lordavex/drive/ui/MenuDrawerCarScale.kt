/*
 * Callback that applies the car UI scale value fixed at construction.
 */
package com.lordavex.drive.ui

internal class MenuDrawerCarScale(
    private val onSetCarUiScale: (Float) -> kotlin.Unit,
    private val sc: Float,
) : () -> kotlin.Unit {

    override fun invoke() {
        onSetCarUiScale(sc)
    }
}
