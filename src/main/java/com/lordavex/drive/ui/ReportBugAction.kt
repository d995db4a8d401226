/*
 * Callable that closes the menu and opens the bug reporter with the root context; only when
 * carSurface is true does it also set a launch hint pointing to the phone.
 */
package com.lordavex.drive.ui

import android.content.Context

import androidx.compose.runtime.MutableState

private class ReportBugAction(
    private val ctxRoot: Context,
    private val carSurface: Boolean,
    private val menuOpen: MutableState<Boolean>,
    private val launchHint: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        CrashReportActivity.openBugReporter(ctxRoot)
        if (carSurface) launchHint.value = "🐞 Scrubbed bug report opened on phone"
    }
}
