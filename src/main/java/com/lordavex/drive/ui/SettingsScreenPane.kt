/*
 * Renders the settings content for one page as a scrolling, padded column whose body is picked by
 * the selected SettingsPage. Store, theme, context, map-preference and palette inputs go only to
 * the panes that use them, and compact mode only shrinks the padding. Pages such as updates, car,
 * wire, link and about receive nothing from this function.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.ConfigStore

@Composable
internal fun SettingsScreenPane(
    compact: Boolean,
    store: ConfigStore,
    themes: ThemeStore,
    theme: UiTheme,
    page: SettingsPage,
    ctx: Context,
    mapPrefs: AmniMapPrefs,
    p: AmniPalette,
) {
    // Scrollable column holding the pane for the currently selected settings page.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (compact) 12.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        when (page) {
            // The navigation and automation panes both edit the same ConfigStore instance.
            SettingsPage.NAV -> NavPane(store = store)
            SettingsPage.AUTO -> AutoPane(store = store)
            SettingsPage.LOOKS -> LooksPane(themes = themes, ui = theme)
            SettingsPage.AMNI_MAP -> {
                // The map page reuses the studio controls with the OBD strip hidden, and takes
                // light or dark styling from the palette's isLight flag.
                AmniMapStudioControls(
                    context = ctx,
                    prefs = mapPrefs,
                    lightMap = p.isLight,
                    showObdStrip = false,
                )
            }
            // These panes take no arguments from this screen.
            SettingsPage.UPDATES -> UpdatesAndAppsPane()
            SettingsPage.CAR -> CarUsbPane()
            SettingsPage.WIRE -> WirePane()
            SettingsPage.LINK -> LinkPane()
            SettingsPage.ABOUT -> AboutPane()
        }
    }
}
