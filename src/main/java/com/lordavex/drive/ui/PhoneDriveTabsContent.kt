/*
 * Renders four chips in a fixed order: two tab chips that write userTab, then full-dashboard and
 * settings chips that call their callbacks.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PhoneDriveTabsContent(
    private val tab: Int,
    private val onFullDashboard: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val userTab: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // tab 0 lights DIRECTIONS, tab 1 lights APPS & MEDIA, and any other value lights neither.
        PhoneChip(
            "↰ DIRECTIONS",
            on = tab == 0,
            onClick = remember { PhoneDriveTabDirections(userTab) },
        )
        PhoneChip(
            "♪ APPS & MEDIA",
            on = tab == 1,
            onClick = remember { PhoneDriveTabApps(userTab) },
        )
        // Never shown as on; the action is rebuilt only when onFullDashboard changes, as with the
        // settings chip below.
        PhoneChip("▦ FULL DASHBOARD", false, remember(onFullDashboard) { PhoneDriveFullDashboardAction(onFullDashboard) })
        PhoneChip("⚙", false, remember(onOpenSettings) { PhoneDriveSettingsAction(onOpenSettings) })
    }
}
