/*
 * Callback that only forwards to the supplied widgets handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerWidgetsAction(
    private val onWidgets: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onWidgets()
    }
}
