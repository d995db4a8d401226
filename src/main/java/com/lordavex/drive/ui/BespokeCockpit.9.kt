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

// In-app update banner. It picks the headline and call-to-action text from the update
// state, then lays out the banner in a narrow column or a wide row depending on the
// available width.
@Composable
fun InAppUpdateBanner(
    ota: OtaUpdater.OtaState,
    onInstallNow: () -> Unit,
    onOpenDetails: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalAmni.current
    // Download state depends only on downloadingId being set, not on the progress value.
    val downloading = ota.downloadingId != null
    
    // Scales the 0..1 progress to a percent, clamped to 1..99 so a running download never reads 0%
    // or 100%. For example, 0.004 rounds to 0 and shows 1%, and 0.997 rounds to 100 and shows 99%.
    // It is computed in every state but only shown while downloading.
    val progressPercent = (ota.downloadProgress * 100f).roundToInt().coerceIn(1, 99)
    // Branch order sets the priority: an active download, then a verified APK waiting to install,
    // then the self-update, then the bundled map. The last two need bundledMap to be non-null.
    // Everything else falls back to the update count, which adds "s" only when the count is above
    // 1.
    val statusTitle = when {
        downloading -> "⬇ Updating ${ota.downloadingId} · $progressPercent%"
        ota.pendingInstallApkPath != null -> "✓ Update verified — tap INSTALL to finish"
        ota.selfUpdateAvailable && ota.selfRelease != null -> "⬆ Amni-Drive v${ota.selfRelease.versionName} update ready"
        ota.bundledMapMissing && ota.bundledMap != null -> "⚡ Amni-Map v${ota.bundledMap.versionName} is prebuilt inside — install in 1 tap"
        ota.bundledMapUpdateReady && ota.bundledMap != null -> "⚡ Built-in Amni-Map v${ota.bundledMap.versionName} update included"
        else -> "⬆ ${ota.totalUpdatesCount} Amni app update${if (ota.totalUpdatesCount > 1) "s" else ""} ready"
    }
    // Follows the same priority as the title, but has no label of its own for the self-update or
    // the bundled-map update; both show "UPDATE NOW". The "INSTALL BUILT-IN" branch checks only
    // bundledMapMissing, not whether bundledMap is present.
    val actionLabel = when {
        downloading -> "$progressPercent%"
        ota.pendingInstallApkPath != null -> "FINISH INSTALL"
        ota.bundledMapMissing -> "INSTALL BUILT-IN"
        else -> "UPDATE NOW"
    }

    // Supplies maxWidth for the layout choice. With propagateMinConstraints off, the incoming
    // minimum size is not forced onto the banner.
    BoxWithConstraints(
        modifier = modifier.safeBars(),
        propagateMinConstraints = false
    ) {
        // Below 560dp the banner stacks the title above the buttons; at 560dp or more it stays on
        // one row.
        val compact = maxWidth < 560.dp

        // Headline text; the caller supplies the width modifier for the current layout.
        val headlineText: @Composable (Modifier) -> Unit = { textModifier ->
            Text(
                statusTitle,
                modifier = textModifier
                    .clickable(onClick = onOpenDetails),
                color = palette.ink,
                fontFamily = palette.ui,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (compact) 14.sp else TextUnit.Unspecified,
                maxLines = if (compact) 2 else 1
            )
        }

        // Dismiss and primary action buttons, shared by both layouts.
        val actions: @Composable () -> Unit = {
            // NOT NOW
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.dim.copy(alpha = 0.18f))
                    .border(0.8.dp, palette.dim.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "NOT NOW",
                    color = palette.dim,
                    fontFamily = palette.ui,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp
                )
            }
            // Primary action; while a download runs it opens the details instead.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.acc)
                    .clickable(onClick = if (downloading) onOpenDetails else onInstallNow)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    actionLabel,
                    color = palette.onAcc,
                    fontFamily = palette.ui,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp
                )
            }
        }

        // Corner radii are clamped to half the shape's smaller side. In the single row, 99dp
        // therefore gives fully round ends at any height. The taller stacked column uses 18dp so
        // it stays a rounded rectangle rather than an oval.
        val pillShape = RoundedCornerShape(if (compact) 18.dp else 99.dp)
        
        // Shared by both layouts. The clip comes before the background and border so both follow
        // the pill outline.
        val baseModifier = Modifier
            .shadow(10.dp, pillShape)
            .clip(pillShape)
            .background(palette.panel.copy(alpha = 0.98f))
            .border(1.5.dp, palette.acc, pillShape)

        // The compact column fills the available width. The wide row wraps its content, and its
        // title is capped at 360dp.
        if (compact) {
            // COMPACT MODE: Stacked column layout to fit narrow screens
            Column(
                modifier = baseModifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Full width lets the two-line title wrap across the whole banner before the
                // buttons row below it.
                headlineText(Modifier.fillMaxWidth())
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dismiss and action buttons are placed into this Row and spaced 8dp
                    // apart.
                    actions()
                }
            }
        } else {
            // LARGE MODE: Clean horizontal single-row pill
            Row(
                modifier = baseModifier
                    .padding(start = 14.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Title: single line, capped in width so the buttons stay on the same row.
                headlineText(Modifier.widthIn(max = 360.dp))

                // Buttons: same row as the title.
                actions()
            }
        }
    }
}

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
        // Top to bottom: status pills, the optional update banner, the weighted content area, then
        // the nav bar. Because the content takes weight(1f), it absorbs the remaining height and
        // keeps the nav bar at the bottom.
        Column(Modifier.fillMaxSize()) {
            // Status pill row.
            StatusPillRow(
                peer = peer, bt = bt, gps = gps, wifi = wifi,
                clk = clk, fuel = fuel, p = p
            )

            // Update banner when OTAs pending.
            if (ota.totalUpdatesCount > 0 && tab != "ota") {
                // Both details and dismiss switch the tab to "ota". The banner is only shown while
                // the tab is not "ota", so either tap hides it.
                InAppUpdateBanner(
                    ota = ota,
                    onInstallNow = onInstallNow,
                    onOpenDetails = { onTab("ota") },
                    onDismiss = { onTab("ota") }
                )
            }

            // Content area.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Tab names are matched exactly, including case, and any unmatched name renders
                // MapTab. "Switch" and "menu" both show the same SwitchboardScreen. The comfort
                // screen forwards only the "brightness" key; any other key re-sends the current
                // brightness. The comfort and wizard screens start from fresh default state on
                // each recomposition.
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

                    "OTA" -> OtaScreen(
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
            // Drawn after the Column inside the root Box, so it overlays the whole cockpit. Its
            // dismiss handlers do nothing, so it stays until pendingInstallApkPath is cleared or
            // the tab becomes "ota".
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
