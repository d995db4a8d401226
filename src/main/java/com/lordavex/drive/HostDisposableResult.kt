package com.lordavex.drive

import androidx.compose.runtime.DisposableEffectResult

/** onDispose result: stops the link host, discovery and location tracking. */
internal class HostDisposableResult(
    private val activity: LinkActivity,
    private val app: AmniDriveApp,
) : DisposableEffectResult {
    override fun dispose() {
        // Stopped before the reference is cleared; discovery and tracking stop even when no host
        // was set.
        activity.host?.stop()
        activity.host = null
        activity.discovery?.stop()
        app.tracker.stop()
    }
}
