/*
 * Click handler that finishes the given crash report activity.
 */
package com.lordavex.drive.ui

internal class CloseCrashReportAction(
    private val activity: CrashReportActivity,
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
