/*
 * Holds a context and, when invoked as a suspend function, hands it to CrashReportActivity's bug
 * reporter.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.ui.CrashReportActivity

/** Opens the bug reporter via [CrashReportActivity.openBugReporter]. */
internal class AboutBugReport(
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        CrashReportActivity.openBugReporter(ctx)
    }
}
