package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/** Stores the map theme picked at the given index. */
internal suspend fun heliumSettingsMapTheme(
    index: Int,
    update: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    // Index must lie within MAP_THEMES or this throws; only the entry's first component is stored.
    update { it.copy(themeMode = HeliumSettings.MAP_THEMES[index].first) }
}
