/*
 * Renders one PhoneChip per entry of the media list, in list order and never shown as on, each
 * clicking through a remembered AppsPaneGridLaunchAction.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lordavex.drive.launcher.AppEntry

internal class AppsPaneGridContent(
    private val media: List<AppEntry>,
    private val onLaunch: (AppEntry) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (e in media) {
            // Keyed on onLaunch and the entry, so the action is rebuilt only when either changes.
            PhoneChip(e.label, false, remember(onLaunch, e) { AppsPaneGridLaunchAction(onLaunch, e) })
        }
    }
}
