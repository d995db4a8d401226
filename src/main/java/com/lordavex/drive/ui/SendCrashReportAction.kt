/*
 * Send handler that launches one coroutine in the given scope. It picks or captures a report file
 * off the main thread, then uploads a gateway summary built from that file and the typed note.
 * After that, it emails the report and finishes the activity, with each step waiting for the one
 * before.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.diag.CrashReporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SendCrashReportAction(
    private val scope: CoroutineScope,
    private val activity: CrashReportActivity,
    private val isCrash: Boolean,
    private val reportFile: MutableState<File?>,
    private val typedNote: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A bug report with a typed note is always captured fresh so the note is included
            val latest = withContext(Dispatchers.IO) {
                val current = reportFile.value
                // For a crash, or a note that is blank or only whitespace, the current file is
                // reused. A capture then runs only when no file exists yet.
                if (!isCrash && typedNote.value.isNotBlank()) {
                    CrashReporter.captureReport(activity.applicationContext, "BUG_REPORT", typedNote.value)
                } else {
                    current ?: CrashReporter.captureReport(activity.applicationContext, "BUG_REPORT", typedNote.value)
                }
            }
            withContext(Dispatchers.IO) {
                CrashReporter.uploadGatewaySummary(
                    CrashReporter.buildGatewaySummary(
                        if (isCrash) "CRASH" else "BUG",
                        null,
                        latest,
                        typedNote.value,
                    )
                )
            }
            CrashReporter.emailReport(activity, latest, isCrash, typedNote.value)
            activity.finish()
        }
    }
}
