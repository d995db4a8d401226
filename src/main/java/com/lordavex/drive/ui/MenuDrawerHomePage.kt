/*
 * Callback that asks the page handler to switch to the HOME page.
 */
package com.lordavex.drive.ui

internal class MenuDrawerHomePage(
    private val onPage: (DrivePage) -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onPage(DrivePage.HOME)
    }
}
