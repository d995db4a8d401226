/*
 * Reads packageName from an AppEntry and returns it unchanged.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

private object PackageNamePrimary : (AppEntry) -> String {
    override fun invoke(app: AppEntry): String = app.packageName
}
