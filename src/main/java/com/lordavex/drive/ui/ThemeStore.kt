/*
 * Stores the launcher's UI and layout settings in the Preferences DataStore reached through
 * context.themeStore, and publishes them as a Flow of UiTheme. Reading maps each key to one
 * UiTheme field. A missing key gets a default, an unknown enum name falls back to a fixed
 * constant, and numeric values are clamped to a range. Writing goes through one-field setters or
 * through save, which writes every field in one edit. Both paths clamp to the same ranges the
 * reader uses. Widgets are stored as comma-joined enum names, and card flags as "key=bool" pairs
 * that parseCards reads back.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Persisted UI settings — the theme plus the in-car launcher layout (widgets, dock, split). */
class ThemeStore(private val context: Context) {

    /** Saved settings, exposed as a [UiTheme]. */
    val theme: Flow<UiTheme> = context.themeStore.data.map { p ->
        val preset = runCatching { AmniPreset.valueOf(p[PRESET] ?: "AMNI_DARK") }.getOrDefault(AmniPreset.AMNI_DARK)
        // The accent is stored as the decimal text of a Long, so it can be absent. Text that does
        // not parse, such as "12ab", becomes a null accent, the same as no accent at all.
        val accentRaw = p[ACCENT]
        val accent = accentRaw?.toLongOrNull()
        // Each field is rebuilt on every DataStore emission. Out-of-range stored numbers are
        // pulled back inside bounds, so a stored font_scale of 2.0 reads as 1.4, and a stored
        // corner_style of 5 reads as 2.
        UiTheme(
            preset = preset,
            accent = accent,
            weatherBg = p[WEATHER] ?: true,
            tileScale = p[SCALE] ?: 1,
            basemap = p[BASEMAP] ?: -1,
            tileLayout = runCatching { TileLayout.valueOf(p[LAYOUT] ?: "AUTO") }.getOrDefault(TileLayout.AUTO),
            appShape = runCatching { AppLauncherShape.valueOf(p[APP_SHAPE] ?: "AUTO") }.getOrDefault(AppLauncherShape.AUTO),
            fontScale = (p[FONT_SCALE] ?: 1f).coerceIn(0.85f, 1.4f),
            highContrast = p[HIGH_CONTRAST] ?: false,
            largeTargets = p[LARGE_TARGETS] ?: false,
            reduceMotion = p[REDUCE_MOTION] ?: false,
            cornerStyle = (p[CORNER_STYLE] ?: 1).coerceIn(0, 2),
            widgets = DashWidget.parse(p[WIDGETS]),
            widgetWidthMode = (p[WIDGET_WIDTH] ?: 1).coerceIn(0, 2),
            widgetCompact = p[WIDGET_COMPACT] ?: true,
            dockPosition = (p[DOCK_POSITION] ?: 0).coerceIn(0, 2),
            mapSplitRatio = (p[MAP_SPLIT_RATIO] ?: 0.54f).coerceIn(0.24f, 0.78f),
            widgetRatio = (p[WIDGET_RATIO] ?: 0.24f).coerceIn(0.14f, 0.42f),
            swapMapMedia = p[SWAP_MAP_MEDIA] ?: false,
            carUiScale = (p[CAR_UI_SCALE] ?: 1f).coerceIn(0.8f, 1.4f),
            drumFace = (p[DRUM_FACE] ?: 0).coerceIn(0, 3),
            displayRotationDeg = p[ROTATION] ?: 0,
            googleCarryOverEnabled = p[GOOGLE_CARRY] ?: false,
            fullScreenNavThroughAaFlow = p[FULL_NAV_AA] ?: false,
            cards = parseCards(p[CARDS]),
            aaStatusOverride = p[AA_STATUS],
        )
    }

    /**
     * The accent is removed in the same edit as the preset, so collectors of theme never see the
     * new preset paired with the old accent.
     */
    suspend fun setPreset(preset: AmniPreset) = context.themeStore.edit {
        it[PRESET] = preset.name
        it.remove(ACCENT) // a preset change clears any custom accent
    }

    suspend fun setAccent(argb: Long?) = context.themeStore.edit {
        // Null removes the key instead of storing a marker, and the reader then yields a null
        // accent.
        if (argb == null) it.remove(ACCENT) else it[ACCENT] = argb.toString()
    }

    suspend fun setWeather(enabled: Boolean) = context.themeStore.edit { it[WEATHER] = enabled }
    /**
     * Tile scale and basemap are stored as given, with no clamping. When the keys are missing, the
     * reader defaults them to 1 and -1.
     */
    suspend fun setScale(percent: Int) = context.themeStore.edit { it[SCALE] = percent }
    suspend fun setBasemap(kind: Int) = context.themeStore.edit { it[BASEMAP] = kind }
    suspend fun setTileLayout(layout: TileLayout) = context.themeStore.edit { it[LAYOUT] = layout.name }
    suspend fun setAppShape(shape: AppLauncherShape) = context.themeStore.edit { it[APP_SHAPE] = shape.name }
    /**
     * The value is clamped on write with the same bounds as the reader, so the stored value and
     * the emitted value agree.
     */
    suspend fun setFontScale(scale: Float) = context.themeStore.edit { it[FONT_SCALE] = scale.coerceIn(0.85f, 1.4f) }
    suspend fun setHighContrast(enabled: Boolean) = context.themeStore.edit { it[HIGH_CONTRAST] = enabled }
    suspend fun setLargeTargets(enabled: Boolean) = context.themeStore.edit { it[LARGE_TARGETS] = enabled }
    suspend fun setReduceMotion(enabled: Boolean) = context.themeStore.edit { it[REDUCE_MOTION] = enabled }
    suspend fun setCornerStyle(style: Int) = context.themeStore.edit { it[CORNER_STYLE] = style.coerceIn(0, 2) }
    /**
     * distinct keeps the first occurrence of each widget in order, so a list of [A, B, A] is
     * stored as "A,B". An empty list is stored as DashWidget.DEFAULTS, so this setter never writes
     * an empty widget list.
     */
    suspend fun setWidgets(list: List<DashWidget>) = context.themeStore.edit { it[WIDGETS] = list.distinct().ifEmpty { DashWidget.DEFAULTS }.joinToString(",") { w -> w.name } }
    suspend fun setWidgetWidthMode(mode: Int) = context.themeStore.edit { it[WIDGET_WIDTH] = mode.coerceIn(0, 2) }
    suspend fun setWidgetCompact(enabled: Boolean) = context.themeStore.edit { it[WIDGET_COMPACT] = enabled }
    suspend fun setDockPosition(position: Int) = context.themeStore.edit { it[DOCK_POSITION] = position.coerceIn(0, 2) }
    suspend fun setMapSplitRatio(ratio: Float) = context.themeStore.edit { it[MAP_SPLIT_RATIO] = ratio.coerceIn(0.24f, 0.78f) }
    suspend fun setWidgetRatio(ratio: Float) = context.themeStore.edit { it[WIDGET_RATIO] = ratio.coerceIn(0.14f, 0.42f) }
    suspend fun setSwapMapMedia(enabled: Boolean) = context.themeStore.edit { it[SWAP_MAP_MEDIA] = enabled }
    suspend fun setCarUiScale(scale: Float) = context.themeStore.edit { it[CAR_UI_SCALE] = scale.coerceIn(0.8f, 1.4f) }
    suspend fun setDrumFace(face: Int) = context.themeStore.edit { it[DRUM_FACE] = face.coerceIn(0, 3) }
    /**
     * Rotation accepts any Int, and the reader passes it through without clamping.
     */
    suspend fun setDisplayRotationDeg(deg: Int) = context.themeStore.edit { it[ROTATION] = deg }
    suspend fun setGoogleCarryOverEnabled(enabled: Boolean) = context.themeStore.edit { it[GOOGLE_CARRY] = enabled }
    suspend fun setFullScreenNavThroughAaFlow(enabled: Boolean) = context.themeStore.edit { it[FULL_NAV_AA] = enabled }
    /** Per-card on/off flags, kept as "key=true,key=false". */
    suspend fun setCardEnabled(key: String, enabled: Boolean) = context.themeStore.edit {
        // The existing flags are read and rewritten inside one edit transaction. Adding the pair
        // replaces any earlier value for that key, so "a=true,b=false" with (b, true) becomes
        // "a=true,b=true".
        it[CARDS] = (parseCards(it[CARDS]) + (key to enabled)).entries.joinToString(",") { (k, v) -> "$k=$v" }
    }

    /** Writes every field of [t] in one edit, through the same ranges as the single setters. */
    suspend fun save(t: UiTheme) = context.themeStore.edit {
        // Every key is written in a single edit, so observers see the whole theme change at once
        // instead of one field at a time.
        it[PRESET] = t.preset.name
        // A null accent removes the key, matching setAccent.
        if (t.accent == null) it.remove(ACCENT) else it[ACCENT] = t.accent.toString()
        it[WEATHER] = t.weatherBg
        it[SCALE] = t.tileScale
        it[BASEMAP] = t.basemap
        it[LAYOUT] = t.tileLayout.name
        it[APP_SHAPE] = t.appShape.name
        it[FONT_SCALE] = t.fontScale.coerceIn(0.85f, 1.4f)
        it[HIGH_CONTRAST] = t.highContrast
        it[LARGE_TARGETS] = t.largeTargets
        it[REDUCE_MOTION] = t.reduceMotion
        it[CORNER_STYLE] = t.cornerStyle.coerceIn(0, 2)
        // This uses the same duplicate removal and empty-list default as setWidgets.
        it[WIDGETS] = t.widgets.distinct().ifEmpty { DashWidget.DEFAULTS }.joinToString(",") { w -> w.name }
        it[WIDGET_WIDTH] = t.widgetWidthMode.coerceIn(0, 2)
        it[WIDGET_COMPACT] = t.widgetCompact
        it[DOCK_POSITION] = t.dockPosition.coerceIn(0, 2)
        it[MAP_SPLIT_RATIO] = t.mapSplitRatio.coerceIn(0.24f, 0.78f)
        it[WIDGET_RATIO] = t.widgetRatio.coerceIn(0.14f, 0.42f)
        it[SWAP_MAP_MEDIA] = t.swapMapMedia
        it[CAR_UI_SCALE] = t.carUiScale.coerceIn(0.8f, 1.4f)
        it[DRUM_FACE] = t.drumFace.coerceIn(0, 3)
        // Like setDisplayRotationDeg, the rotation is written without clamping.
        it[ROTATION] = t.displayRotationDeg
        it[GOOGLE_CARRY] = t.googleCarryOverEnabled
        it[FULL_NAV_AA] = t.fullScreenNavThroughAaFlow
        // The whole card map replaces the stored flags. An empty map writes an empty string, which
        // parseCards reads back as an empty map.
        it[CARDS] = t.cards.entries.joinToString(",") { (k, v) -> "$k=$v" }
        // Removing the key makes the reader emit a null aaStatusOverride, because that field has
        // no default.
        if (t.aaStatusOverride == null) it.remove(AA_STATUS) else it[AA_STATUS] = t.aaStatusOverride
    }

    /**
     * The string names below are the identifiers on disk. Renaming one would make values already
     * saved under the old name unreadable.
     */
    companion object {
        private val PRESET = stringPreferencesKey("preset")
        private val ACCENT = stringPreferencesKey("accent")
        private val WEATHER = booleanPreferencesKey("weather_bg")
        private val SCALE = intPreferencesKey("tile_scale")
        private val BASEMAP = intPreferencesKey("basemap")
        private val LAYOUT = stringPreferencesKey("tile_layout")
        private val APP_SHAPE = stringPreferencesKey("app_shape_mode")
        private val FONT_SCALE = floatPreferencesKey("font_scale")
        private val HIGH_CONTRAST = booleanPreferencesKey("high_contrast")
        private val LARGE_TARGETS = booleanPreferencesKey("large_targets")
        private val REDUCE_MOTION = booleanPreferencesKey("reduce_motion")
        private val CORNER_STYLE = intPreferencesKey("corner_style")
        private val WIDGETS = stringPreferencesKey("dash_widgets")
        private val WIDGET_WIDTH = intPreferencesKey("widget_width_mode")
        private val WIDGET_COMPACT = booleanPreferencesKey("widget_compact")
        private val DOCK_POSITION = intPreferencesKey("dock_position")
        private val MAP_SPLIT_RATIO = floatPreferencesKey("map_split_ratio")
        private val WIDGET_RATIO = floatPreferencesKey("widget_ratio")
        private val SWAP_MAP_MEDIA = booleanPreferencesKey("swap_map_media")
        private val CAR_UI_SCALE = floatPreferencesKey("car_ui_scale")
        private val DRUM_FACE = intPreferencesKey("drum_face")
        private val ROTATION = intPreferencesKey("display_rotation_deg")
        private val GOOGLE_CARRY = booleanPreferencesKey("google_carry_over")
        private val FULL_NAV_AA = booleanPreferencesKey("full_screen_nav_aa")
        private val CARDS = stringPreferencesKey("cards_enabled")
        private val AA_STATUS = stringPreferencesKey("aa_status_override")

        /**
         * The text is split on commas. A later duplicate key overrides an earlier one through
         * toMap. Null or empty input gives an empty map. For example, "a=true,=x,b,c=yes,a=false"
         * gives {a=false, c=false}.
         */
        private fun parseCards(raw: String?): Map<String, Boolean> =
            (raw ?: "").split(',').mapNotNull { e ->
                val i = e.indexOf('=')
                // i <= 0 drops entries with no '=' (i is -1) and entries with an empty key (i is
                // 0). A value counts as enabled only when it is exactly "true".
                if (i <= 0) null else e.substring(0, i) to (e.substring(i + 1) == "true")
            }.toMap()
    }
}
