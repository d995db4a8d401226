/*
 * Callback that only forwards to the supplied theme handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerThemeAction(
    private val onTheme: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onTheme()
    }
}
