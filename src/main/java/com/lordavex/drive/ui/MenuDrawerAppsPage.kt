/*
 * Callback that asks the page handler to switch to the APPS page.
 */
package com.lordavex.drive.ui

internal class MenuDrawerAppsPage(
    private val onPage: (DrivePage) -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onPage(DrivePage.APPS)
    }
}
