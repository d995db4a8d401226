package com.lordavex.drive.ui

/**
 * Dock button action for [BottomCenterDock] that switches to [DrivePage.HOME].
 */
internal class BottomCenterDockHomeAction(
    private val onPage: (DrivePage) -> Unit,
) : () -> Unit {
    /**
     * Always requests HOME; showing the page is left to onPage.
     */
    override fun invoke() {
        onPage(DrivePage.HOME)
    }
}
