/*
 * Composes the main cockpit screen: a status pill row on top, an optional update banner, a content
 * area chosen by `tab`, and a bottom navigation bar, with an install dialog drawn over all of
 * them. Every piece of state arrives as a parameter and every user action goes back out through a
 * callback. Cockpit itself remembers nothing, so switching screens means the caller updating `tab`
 * in response to `onTab` and recomposing. Tab strings are matched exactly and case-sensitively,
 * and any value not listed falls back to the map view.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.update.OtaUpdater
import kotlin.math.roundToInt

// ===================== MAIN COCKPIT =====================

@Composable
fun Cockpit(
    ota: OtaUpdater.OtaState,
    maps: MapThemeManager.MapsState,
    onInstallNow: () -> Unit,
    onRefreshOta: () -> Unit,
    onWifiOta: () -> Unit,
    peer: String,
    bt: Boolean,
    gps: Boolean,
    wifi: Boolean,
    tab: String,
    device: String?,
    mapZoom: Float,
    settings: String,
    theme: String,
    brightness: Int?,
    bigType: Boolean,
    p: Palette,
    fuel: FuelTracker.State,
    diag: Diag,
    conn: Persistence.Conn,
    clk: String,
    sysMetrics: SystemMetricsBridge.SystemMetrics,
    mapsState: MapThemeManager.MapsState,
    profiles: GeneralProfiles.ProfilesData,
    onTab: (String) -> Unit,
    onPickDevice: () -> Unit,
    onForgetDevice: () -> Unit,
    onMapZoom: (Float) -> Unit,
    onBtToggle: (Boolean) -> Unit,
    onSettings: (String) -> Unit,
    onPickTheme: (String) -> Unit,
    onOpenTheme: () -> Unit,
    onBrightness: (Int?) -> Unit,
    onBigType: (Boolean) -> Unit,
    onForceWizard: () -> Unit,
    onRefreshMaps: () -> Unit,
    onApplyMapTheme: (String) -> Unit,
    onOpenMapsApp: () -> Unit,
    onSyncGeneralProfiles: () -> Unit,
    onSaveGeneralProfile: () -> Unit,
    onLoadGeneralProfile: (String) -> Unit,
    onSetDefaultGeneralProfile: (String) -> Unit,
    onDeleteGeneralProfile: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Root Box carries the window-edge margin along with status/nav-bar insets.
    Box(modifier.fillMaxSize().safeBars(p.layout.marginDp)) {
        // The rows stack in a fixed order. The content Box gets weight(1f), so it takes whatever
        // height the pill row, the banner and the nav bar leave. That keeps the nav bar pinned to
        // the bottom, and the content shrinks when the banner appears rather than pushing the nav
        // bar off screen.
        Column(Modifier.fillMaxSize()) {
            // Status pill row.
            StatusPillRow(
                peer = peer, bt = bt, gps = gps, wifi = wifi,
                clk = clk, fuel = fuel, p = p
            )

            // Update banner when OTAs pending.
            if (ota.totalUpdatesCount > 0 && tab != "ota") {
                // The banner appears only while updates are counted and the tab is not exactly
                // "ota". Both "details" and "dismiss" switch to the "ota" tab; neither clears the
                // count. The banner disappears because the condition above becomes false. For
                // example, with totalUpdatesCount 2 on tab "Map", the banner shows. After tapping
                // dismiss the caller sets tab to "ota", the check fails, and the same updates are
                // listed by OtaScreen instead.
                InAppUpdateBanner(
                    ota = ota,
                    onInstallNow = onInstallNow,
                    onOpenDetails = { onTab("ota") },
                    onDismiss = { onTab("ota") }
                )
            }

            // Content area.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // "Switch" and "menu" build the same SwitchboardScreen with identical arguments.
                // The switchboard's theme pick always requests preset "bespoke", while ThemeScreen
                // forwards the id the user chose. On the map tab, settings and menu both lead to
                // "menu". Opening the maps app and starting navigation both switch to the "maps"
                // tab first and then call onOpenMapsApp. In ComfortScreen the value must be an Int
                // when its key is "brightness", because it is cast; any other key re-sends the
                // current brightness unchanged. For example, onSet("brightness", 80) calls
                // onBrightness(80), while onSet("volume", 5) with brightness null calls
                // onBrightness(null). The sub-screens go back to "menu" rather than to the tab
                // they came from.
                when (tab) {
                    "Map" -> MapTab(
                        device = device,
                        mapZoom = mapZoom,
                        settings = settings,
                        theme = theme,
                        mapsState = mapsState,
                        onPickDevice = onPickDevice,
                        onOpenSettings = { onTab("menu") },
                        onOpenMenu = { onTab("menu") },
                        onOpenMapsAppCtrl = {
                            onTab("maps")
                            onOpenMapsApp()
                        },
                        audioAgent = sysMetrics.audioAgent,
                        onNavigate = {
                            onTab("maps")
                            onOpenMapsApp()
                        },
                        onApplyMapTheme = onApplyMapTheme,
                        p = p
                    )
                    "Switch" -> SwitchboardScreen(
                        fuel = fuel,
                        diag = diag,
                        conn = conn,
                        clk = clk,
                        maps = mapsState,
                        metrics = sysMetrics,
                        panel = p.bento.tag,
                        onNav = onTab,
                        onPt = { _, _ -> },
                        onPickTheme = { onPickTheme("bespoke") },
                        onOpenTheme = onOpenTheme,
                        onApplyMapTheme = onApplyMapTheme,
                        onOpenMapsApp = onOpenMapsApp,
                        p = p
                    )

                    "OTA", "ota" -> OtaScreen(
                        ota = ota,
                        onInstall = onInstallNow,
                        onRefresh = onRefreshOta,
                        onWifiOta = onWifiOta,
                        p = p
                    )
                    "menu" -> SwitchboardScreen(
                        fuel = fuel,
                        diag = diag,
                        conn = conn,
                        clk = clk,
                        maps = mapsState,
                        metrics = sysMetrics,
                        panel = p.bento.tag,
                        onNav = onTab,
                        onPt = { _, _ -> },
                        onPickTheme = { onPickTheme("bespoke") },
                        onOpenTheme = onOpenTheme,
                        onApplyMapTheme = onApplyMapTheme,
                        onOpenMapsApp = onOpenMapsApp,
                        p = p
                    )
                    "maps" -> MapsFullscreenScreen(
                        r10 = p.bento.r10,
                        maps = mapsState,
                        profiles = profiles,
                        crossfade = false,
                        onBack = { onTab("menu") },
                        onRefresh = onRefreshMaps,
                        onApplyMapTheme = onApplyMapTheme,
                        onOpenMapsApp = onOpenMapsApp,
                        onSyncProfiles = onSyncGeneralProfiles,
                        onSaveProfile = onSaveGeneralProfile,
                        onLoadProfile = onLoadGeneralProfile,
                        onSetDefaultProfile = onSetDefaultGeneralProfile,
                        onDeleteProfile = onDeleteGeneralProfile,
                        p = p
                    )
                    "comfort" -> ComfortScreen(
                        state = System3Model.DockState(),
                        onSet = { k, v -> onBrightness(if (k == "brightness") v as Int else brightness) },
                        onBack = { onTab("menu") },
                        p = p
                    )
                    "theme" -> ThemeScreen(
                        presetId = theme,
                        onPick = onPickTheme,
                        onBack = { onTab("menu") },
                        p = p
                    )
                    "wizard" -> HudWizardScreen(
                        state = HudWizardModel.WizardState(step = 0),
                        onPick = { _, _ -> },
                        onNext = {},
                        onBack = { onTab("menu") },
                        onIntegrationOpen = { _ -> },
                        scanner = {},
                        p = p
                    )
                    else -> {
                        // Default to Map if tab is unknown.
                        MapTab(
                            device = device,
                            mapZoom = mapZoom,
                            settings = settings,
                            theme = theme,
                            mapsState = mapsState,
                            onPickDevice = onPickDevice,
                            onOpenSettings = { onTab("menu") },
                            onOpenMenu = { onTab("menu") },
                            onOpenMapsAppCtrl = {
                                onTab("maps")
                                onOpenMapsApp()
                            },
                            audioAgent = sysMetrics.audioAgent,
                            onNavigate = {
                                onTab("maps")
                                onOpenMapsApp()
                            },
                            onApplyMapTheme = onApplyMapTheme,
                            p = p
                        )
                    }
                }
            }

            // Navigation bar at bottom.
            AmnISWidgets.NavBar(
                current = tab,
                onTab = onTab,
                p = p,
                maps = mapsState
            )
        }

        // OTA Install Dialog overlay.
        if (ota.pendingInstallApkPath != null && tab != "ota") {
            // The dialog is a sibling placed after the Column inside the root Box, so it is drawn
            // on top of the whole cockpit, nav bar included. It shows whenever an APK path is
            // pending and the tab is not exactly "ota". Its manual and dismiss actions do nothing
            // here, so it goes away only when the caller clears pendingInstallApkPath or moves to
            // the "ota" tab. Installing uses the same onInstallNow callback as the banner and
            // OtaScreen.
            OtaInstallDialog(
                apkPath = ota.pendingInstallApkPath,
                label = ota.pendingInstallLabel,
                onInstall = onInstallNow,
                onOpenManual = {},
                onDismiss = {},
                p = p
            )
        }
    }
}
