/*
 * Binds one AppEntry to the onQuickLaunch callback so it can be invoked with no arguments.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

private class QuickLaunchAction(
    private val onQuickLaunch: (AppEntry) -> Unit,
    private val app: AppEntry,
) : () -> Unit {
    override fun invoke() = onQuickLaunch.invoke(app)
}
