/*
 * Key function that uses an app's package name as its item key.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

internal object OrbitalPackageName : (AppEntry) -> Any? {
	override fun invoke(app: AppEntry): Any = app.packageName
}
