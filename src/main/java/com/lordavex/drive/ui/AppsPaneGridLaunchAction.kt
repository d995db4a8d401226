/*
 * Holds one AppEntry and passes it to onLaunch each time the chip's click handler runs.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

internal class AppsPaneGridLaunchAction(
    private val onLaunch: (AppEntry) -> Unit,
    private val e: AppEntry,
) : () -> Unit {
    override fun invoke() {
        onLaunch(e)
    }
}
