/*
 * Function object that returns the packageName of the AppEntry it receives.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

private object PackageNameSecondary : (AppEntry) -> String {
    override fun invoke(app: AppEntry): String = app.packageName
}
