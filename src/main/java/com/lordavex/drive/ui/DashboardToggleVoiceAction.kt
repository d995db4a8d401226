/*
 * Flips voice navigation without blocking the caller.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.config.DriveConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DashboardToggleVoiceAction(
    private val navScope: CoroutineScope,
    private val ctxRoot: Context,
    private val cfg: DriveConfig,
) : () -> Unit {
    override fun invoke() {
        // The store write is suspending, so it runs in navScope and invoke returns at once.
        navScope.launch { DashboardToggleVoiceCoroutine(ctxRoot, cfg).invoke() }
    }
}
