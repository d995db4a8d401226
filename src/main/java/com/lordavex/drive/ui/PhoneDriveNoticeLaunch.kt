/*
 * Launch handler that asks onLaunch for a GateDecision and writes a notice message only when the
 * launch is refused.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry

internal class PhoneDriveNoticeLaunch(
    private val onLaunch: (AppEntry) -> GateDecision,
    private val notice: MutableState<String?>,
) : (AppEntry) -> Unit {
    override fun invoke(e: AppEntry) {
        val decision = onLaunch(e)
        // An allowed launch leaves notice untouched, so any earlier message stays until something
        // else clears it.
        if (!decision.allow) {
            // A blank reason falls back to the entry label, e.g. label Maps gives "Maps is blocked
            // while you're moving".
            notice.value = decision.reason.ifBlank { "${e.label} is blocked while you're moving" }
        }
    }
}
