/*
 * Draws the dashboard menu as a full-screen scrim with a scrolling panel on the left. Every
 * setting comes in as a parameter and goes back out through a callback, mostly wrapped in small
 * action classes, so the drawer keeps no state of its own. The panel takes half the width on the
 * car surface and 62% otherwise, and the phone-link and dial chips appear only off the car
 * surface.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The dashboard menu: pages, sizes, gate, weather, dock, swap, theme, tile layout, widgets, media,
 * map studio and layers, tutorial, bug report, update, phone link, dialer and settings. Tapping
 * the scrim closes it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MenuDrawer(
    page: DrivePage,
    rearAvailable: Boolean,
    gateOn: Boolean,
    weatherOn: Boolean,
    carSurface: Boolean,
    tileLayout: TileLayout,
    dockPosition: Int,
    swapMapMedia: Boolean,
    carUiScale: Float,
    fontScale: Float,
    otaOffer: Boolean,
    onInstallUpdate: () -> Unit,
    onPage: (DrivePage) -> Unit,
    onToggleGate: () -> Unit,
    onToggleWeather: (Boolean) -> Unit,
    onSettings: () -> Unit,
    onClose: () -> Unit,
    onMedia: () -> Unit,
    onTileLayout: () -> Unit,
    onWidgets: () -> Unit,
    onMapStudio: () -> Unit,
    onOpenMapLayers: () -> Unit,
    onOpenTutorial: () -> Unit,
    onToggleDock: () -> Unit,
    onToggleSwap: () -> Unit,
    onSetCarUiScale: (Float) -> Unit,
    onSetFontScale: (Float) -> Unit,
    themeLabel: String,
    onTheme: () -> Unit,
    onReportBug: () -> Unit,
) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    // A tap on the scrim, outside the panel, closes the drawer.
    Box(Modifier.fillMaxSize().background(p.scrim).clickable(onClick = MenuDrawerCloseAction(onClose)), contentAlignment = Alignment.CenterStart) {
        Column(
            Modifier.fillMaxHeight().fillMaxWidth(if (carSurface) 0.5f else 0.62f).background(p.panel)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("MENU", color = p.acc, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ChromeChip("HOME", page == DrivePage.HOME, MenuDrawerHomePage(onPage))
                ChromeChip("APPS", page == DrivePage.APPS, MenuDrawerAppsPage(onPage))
                ChromeChip("NAV", page == DrivePage.NAV, MenuDrawerNavPage(onPage))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("UI SIZE", color = p.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                // A size is selected when it is within 0.04 of the stored scale. That tolerates
                // float error, and because options are at least 0.15 apart, at most one chip
                // lights; a value like 1.2 lights none.
                listOf(0.85f, 1.0f, 1.15f, 1.3f).forEach { sc ->
                    ChromeChip("${(sc * 100).toInt()}%", kotlin.math.abs(carUiScale - sc) < 0.04f, MenuDrawerCarScale(onSetCarUiScale, sc), small = true)
                }
                Text("TEXT", color = p.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                listOf("STD" to 1.0f, "LG" to 1.15f, "XL" to 1.3f).forEach { (lbl, fs) ->
                    ChromeChip(lbl, kotlin.math.abs(fontScale - fs) < 0.04f, MenuDrawerFontScale(onSetFontScale, fs), small = true)
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ChromeChip(if (gateOn) "🔒 GATE ON" else "🔓 GATE OFF", gateOn, onToggleGate)
                // Passes the inverse of the current weather flag, so the chip toggles it.
                ChromeChip(if (weatherOn) "WEATHER ON" else "WEATHER OFF", weatherOn, { MenuDrawerWeatherToggle(onToggleWeather)(!weatherOn) })
                // Position 1 means bottom; every other value is shown as side.
                ChromeChip(if (dockPosition == 1) "DOCK: BOTTOM" else "DOCK: SIDE", dockPosition == 1, MenuDrawerToggleDockAction(onToggleDock))
                ChromeChip("SWAP MAP ⇄ MEDIA", swapMapMedia, MenuDrawerToggleSwapAction(onToggleSwap))
                ChromeChip("THEME: $themeLabel", false, MenuDrawerThemeAction(onTheme))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ChromeChip("LAYOUT: ${tileLayout.label}", false, MenuDrawerTileLayoutAction(onTileLayout))
                ChromeChip("WIDGETS", false, MenuDrawerWidgetsAction(onWidgets))
                ChromeChip("MEDIA SOURCE", false, MenuDrawerOnMedia(onMedia))
                ChromeChip("MAP STUDIO", false, MenuDrawerOnMapStudio(onMapStudio))
                ChromeChip("MAP LAYERS", false, onOpenMapLayers)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ChromeChip("TUTORIAL", false, MenuDrawerTutorial(onOpenTutorial))
                ChromeChip("REPORT BUG", false, MenuDrawerReportBug(onReportBug))
                // Shown, highlighted, only when an update is offered.
                if (otaOffer) ChromeChip("⬆ INSTALL UPDATE", true, MenuDrawerInstallUpdate(onInstallUpdate))
                // remember(onClose) keeps the same lambda until onClose changes. Each tap builds
                // the action from the Column scope, onClose and the context, then runs it.
                if (!carSurface) ChromeChip("PHONE LINK", false, remember(onClose) { { MenuDrawerLinkAction(this@Column, onClose, ctx)() } })
                if (!carSurface) ChromeChip("DIAL", false, remember(onClose) { { MenuDrawerDialAction(this@Column, onClose, ctx)() } })
                // Status text only, with no action.
                if (rearAvailable) Text("REAR SCREEN READY", color = p.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                ChromeChip("SETTINGS", false, onSettings)
                ChromeChip("CLOSE ✕", false, MenuDrawerCloseAction(onClose))
            }
        }
    }
}
