/*
 * Renders the appearance settings as choice rows and toggles. Each row shows the current UiTheme
 * value and sends changes to the ThemeStore. Writes run as coroutines in the pane's scope, some
 * launched here and others by helper action objects that receive the scope. The values shown come
 * from ui, so a change appears once the caller passes an updated theme.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** APPEARANCE page: theme, accent, layout and comfort settings of the [ThemeStore]. */
@Composable
fun LooksPane(themes: ThemeStore, ui: UiTheme) {
    val scope = rememberCoroutineScope()
    PaneHeader("Theme & layout")
    PaneChoice("Theme", AmniPreset.entries.map { it.label.uppercase() }, ui.preset.ordinal) { i ->
        scope.launch { themes.setPreset(AmniPreset.entries[i]) }
    }
    // The accents the presets bring; tapping the current one clears the override.
    val accents = AmniPreset.entries.map { it.accent }.distinct()
    // Each accent shows as six hex digits with the alpha byte masked off, so 0xFF12AB34 shows as
    // "#12AB34". An accent that no preset brings gives an index of -1.
    PaneChoice("Custom accent", accents.map { "#%06X".format(it and 0xFFFFFF) }, accents.indexOf(ui.accent)) { i ->
        LooksPaneAccent(scope, themes, accents[i] == ui.accent, accents[i])()
    }
    // The dock position is stored as the option's index: 0 for the left rail, 1 for the bottom
    // dock and 2 for the right rail.
    PaneChoice("Dock", listOf("LEFT RAIL", "BOTTOM DOCK", "RIGHT RAIL"), ui.dockPosition) { i ->
        SetDockPositionAction(scope, themes, i)()
    }
    PaneChoice("Tile layout", TileLayout.entries.map { it.label.uppercase() }, ui.tileLayout.ordinal) { i ->
        LooksPaneTileLayout(scope, themes, TileLayout.entries[i])()
    }
    PaneChoice("Tile size", listOf("COMPACT", "COZY", "BIG"), ui.tileScale) { i -> SetScaleAction(scope, themes, i)() }
    PaneChoice("App launcher shape", AppLauncherShape.entries.map { it.label.uppercase() }, ui.appShape.ordinal) { i ->
        LooksPaneAppShape(scope, themes, AppLauncherShape.entries[i])()
    }
    // Stored basemap -1 is AUTO, so the options are shifted by one.
    PaneChoice("Map style", listOf("AUTO - MATCH THEME", "DARK", "LIGHT", "SATELLITE"), ui.basemap + 1) { i ->
        LooksPaneBasemap(scope, themes, i - 1)()
    }

    PaneHeader("Accessibility & comfort")
    // A stored scale matches a step when it is within 0.04 of it, so 1.14 still marks LARGE 115%;
    // a value far from every step gives an index of -1.
    val uiScales = listOf(0.85f, 1.0f, 1.15f, 1.3f)
    PaneChoice(
        "Car screen size", listOf("COMPACT 85%", "STANDARD 100%", "LARGE 115%", "XL 130%"),
        uiScales.indexOfFirst { kotlin.math.abs(ui.carUiScale - it) < 0.04f },
    ) { i -> LooksPaneCarUiScale(scope, themes, uiScales[i])() }
    val fontScales = listOf(1.0f, 1.15f, 1.3f)
    PaneChoice("Text size", listOf("NORMAL", "LARGE", "XL"), fontScales.indexOfFirst { kotlin.math.abs(ui.fontScale - it) < 0.04f }) { i ->
        LooksPaneFontScale(scope, themes, fontScales[i])()
    }
    PaneToggle(
        "High contrast mode",
        "Pure black and white surfaces, crisp borders, and stronger legibility for sun glare or low vision.",
        ui.highContrast,
    ) { on -> scope.launch { LooksPaneHighContrast(themes, on)(this) } }
    PaneToggle("Large touch targets", "Extra padding on dash buttons for bumpy roads or gloves.", ui.largeTargets) { on ->
        scope.launch { LooksPaneLargeTargets(themes, on)(this) }
    }
    PaneToggle("Reduce motion", "Turns off animated weather and extra motion.", ui.reduceMotion) { on ->
        scope.launch { updateReduceMotion(themes, on) }
    }
    PaneChoice("Corner style", listOf("SHARP", "ROUNDED", "SOFT"), ui.cornerStyle) { i ->
        scope.launch { updateCornerStyle(themes, i) }
    }
    PaneToggle("Weather background", "Live rain and snow behind the dashboard, from your GPS location.", ui.weatherBg) { on ->
        scope.launch { updateWeather(themes, on) }
    }
}
