/*
 * Holds the dashboard appearance settings as one immutable data class with a default for every
 * field. UiTheme() therefore yields a complete configuration, and variants can be derived with
 * copy(). It combines the TileLayout choice with preset, accessibility, HUD widget, split-ratio
 * and first-run settings.
 */
package com.lordavex.drive.ui

/**
 * Defaults include tileLayout AUTO, widgets DashWidget.DEFAULTS, mapSplitRatio 0.54 and
 * widgetRatio 0.24. Accent and aaStatusOverride start as null, and cards starts as an empty map.
 */
data class UiTheme(
    val preset: AmniPreset = AmniPreset.AMNI_DARK,
    val accent: Long? = null,
    val weatherBg: Boolean = true,
    // Dashboard tile tuning
    val tileScale: Int = 1,
    val basemap: Int = -1,
    val tileLayout: TileLayout = TileLayout.AUTO,
    val appShape: AppLauncherShape = AppLauncherShape.AUTO,
    // Accessibility
    val fontScale: Float = 1.0f,
    val highContrast: Boolean = false,
    val largeTargets: Boolean = false,
    val reduceMotion: Boolean = false,
    // Corner roundness
    val cornerStyle: Int = 1,
    // HUD
    val widgets: List<DashWidget> = DashWidget.DEFAULTS,
    val widgetWidthMode: Int = 1,
    val widgetCompact: Boolean = true,
    val dockPosition: Int = 0,
    // Map / media / widget split ratios
    val mapSplitRatio: Float = 0.54f,
    val widgetRatio: Float = 0.24f,
    // Left / right desk ↔ map swap
    val swapMapMedia: Boolean = false,
    val carUiScale: Float = 1.0f,  // Car-screen interface size
    // First-run wizard choices
    val drumFace: Int = 0,
    val displayRotationDeg: Int = 0,
    val googleCarryOverEnabled: Boolean = false,
    val fullScreenNavThroughAaFlow: Boolean = false,
    val cards: Map<String, Boolean> = emptyMap(),
    val aaStatusOverride: String? = null,
)
