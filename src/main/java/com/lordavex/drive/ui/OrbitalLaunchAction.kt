/*
 * Callback with no arguments that passes its stored app to onLaunch.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

internal class OrbitalLaunchAction(private val onLaunch: (AppEntry) -> Unit, private val app: AppEntry) : () -> Unit {
	override fun invoke(): Unit = onLaunch(app)
}
