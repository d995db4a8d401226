package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Crash and bug report screen, run in its own ":crash" process so it still opens after the main
 * process died. Extras: report_path (a captured report) and is_crash.
 */
class CrashReportActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isCrash = intent.getBooleanExtra(EXTRA_IS_CRASH, false)
        val path = intent.getStringExtra(EXTRA_REPORT_PATH)
        setContent {
            AmniDriveTheme {
                CrashReportContent(this, isCrash, path)
            }
        }
    }

    companion object {
        const val EXTRA_REPORT_PATH = "report_path"
        const val EXTRA_IS_CRASH = "is_crash"

        /** Opens the screen for a bug report; the report is captured when it opens. */
        fun openBugReporter(ctx: Context) {
            ctx.startActivity(
                Intent(ctx, CrashReportActivity::class.java)
                    .putExtra(EXTRA_IS_CRASH, false)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
