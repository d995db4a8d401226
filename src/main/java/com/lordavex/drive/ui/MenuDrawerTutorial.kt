/*
 * Callback that only forwards to the supplied tutorial handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerTutorial(
    private val onTutorial: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onTutorial()
    }
}
