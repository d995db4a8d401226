/*
 * Callback that asks the page handler to switch to the NAV page.
 */
package com.lordavex.drive.ui

internal class MenuDrawerNavPage(
    private val onPage: (DrivePage) -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onPage(DrivePage.NAV)
    }
}
