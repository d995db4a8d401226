/*
 * Renders one PhoneChip per entry of the nav list, in list order and never shown as on, each
 * clicking through a remembered AppsPaneNavLaunchAction.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lordavex.drive.launcher.AppEntry

internal class AppsPaneNavContent(
    private val nav: List<AppEntry>,
    private val onLaunch: (AppEntry) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (e in nav) {
            // The same action instance is reused across recompositions until onLaunch or the entry
            // changes.
            PhoneChip(e.label, false, remember(onLaunch, e) { AppsPaneNavLaunchAction(onLaunch, e) })
        }
    }
}
