package com.lordavex.drive.ui

private class OpenAllAppsAction(private val onOpenAllApps: () -> Unit) : () -> Unit {
    /**
     * Forwards to the callback given at construction, adding nothing.
     */
    override fun invoke() = onOpenAllApps()
}
