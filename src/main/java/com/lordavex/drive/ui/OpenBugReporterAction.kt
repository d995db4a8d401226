/*
 * Wraps CrashReportActivity.openBugReporter as a no-argument callback bound to one Context.
 */
package com.lordavex.drive.ui

import android.content.Context

class OpenBugReporterAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        CrashReportActivity.openBugReporter(ctx)
    }
}
