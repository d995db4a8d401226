package com.lordavex.drive.ui

import android.content.Context

/** Lambda that opens the bug reporter. */
@Suppress("ExtractClass")
private class OpenBugReporterAction(
    private val ctx: Context,
) : () -> Unit {
    /**
     * Uses the context captured at construction each time it is invoked.
     */
    override fun invoke() {
        CrashReportActivity.openBugReporter(ctx)
    }
}
