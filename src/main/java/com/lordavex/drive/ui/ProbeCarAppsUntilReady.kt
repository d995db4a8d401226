/*
 * Calls CarApps.probe every seven seconds while on the car surface, with an embedded media app and
 * directReady false. The flag is rechecked after each wait. If the conditions fail at the start,
 * no probe runs at all.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.State
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.CarApps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ProbeCarAppsUntilReady(private val carSurface: Boolean, private val embeddedMediaApp: AppEntry?, private val directReady: State<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Re-probe car apps until the embedded media surface reports ready.
        while (carSurface && !directReady.value && embeddedMediaApp != null) {
            CarApps.probe()
            delay(7_000)
        }
    }
}
