/*
 * Callback with no arguments that launches one fixed app through the given onLaunch handler.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

internal class HoneycombLaunchAction(private val onLaunch: (AppEntry) -> Unit, private val app: AppEntry) : () -> Unit {
	override fun invoke() = onLaunch(app)
}
