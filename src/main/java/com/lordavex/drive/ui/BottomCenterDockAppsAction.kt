/*
 * Dock action that, when invoked, passes DrivePage.APPS to onPage.
 */
package com.lordavex.drive.ui

internal class BottomCenterDockAppsAction(
    private val onPage: (DrivePage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPage(DrivePage.APPS)
    }
}
