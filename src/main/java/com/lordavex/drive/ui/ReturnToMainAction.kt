/*
 * Click handler that dismisses the unsent report, then starts MainActivity and finishes the crash
 * report screen.
 */
package com.lordavex.drive.ui

import android.content.Intent
import com.lordavex.drive.MainActivity
import com.lordavex.drive.diag.CrashReporter

internal class ReturnToMainAction(
    private val activity: CrashReportActivity,
) : () -> Unit {
    override fun invoke() {
        CrashReporter.dismissUnsent(activity.applicationContext)
        // CLEAR_TOP removes activities above an existing MainActivity in its task.
        activity.startActivity(
            Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        activity.finish()
    }
}
