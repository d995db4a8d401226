/*
 * Packages the rotary apps pod as a (Modifier) -> Unit slot, holding the app list and both
 * callbacks for it.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lordavex.drive.launcher.AppEntry

internal class DrumAppsContent(
    private val allApps: List<AppEntry>,
    private val onQuickLaunch: (AppEntry) -> Unit,
    private val onOpenAllApps: () -> Unit,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(m: Modifier) {
        CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, m)
    }
}
