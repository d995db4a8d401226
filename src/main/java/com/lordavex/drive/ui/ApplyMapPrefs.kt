package com.lordavex.drive.ui

import androidx.compose.runtime.State
import com.lordavex.drive.map.MapCamera

/** Apply studio prefs to the map camera (theme + display prefs). */
internal fun applyMapPrefs(
    camera: MapCamera,
    theme: UiTheme,
    palette: AmniPalette,
    mapStudioPrefs: State<AmniMapPrefs>,
) {
    // A negative theme basemap defers to the palette: 1 when light, 0 when dark.
    camera.basemap = if (theme.basemap >= 0) theme.basemap else if (palette.isLight) 1 else 0
    camera.northUp = !mapStudioPrefs.value.headingUp
    camera.tilt = mapStudioPrefs.value.perspective3d
}
