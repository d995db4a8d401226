/*
 * Dock action that, when invoked, reports DrivePage.NAV through onPage.
 */
package com.lordavex.drive.ui

internal class BottomCenterDockNavAction(
    private val onPage: (DrivePage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPage(DrivePage.NAV)
    }
}
