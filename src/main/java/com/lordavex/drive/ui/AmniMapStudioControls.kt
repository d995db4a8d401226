/*
 * Lays out the map settings page, where each control shows a value from prefs and writes a change
 * back. Choice lists are pairs of a stored key and a shown label. The row gets the labels and the
 * index of the current key, and on a pick it maps the chosen index back to its key. Toggles go
 * through flag, which hands a copy function to AmniMapStudio.update along with the context and
 * lightMap. Choices invoke their dedicated update objects at once.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * AMNI-MAP page: the car map's look, 3D world, vehicle and routing, saved through
 * [AmniMapStudio.update]. [lightMap] resolves the "follow" map theme.
 */
@Composable
fun AmniMapStudioControls(context: Context, prefs: AmniMapPrefs, lightMap: Boolean, showObdStrip: Boolean) {
    // The first item of each pair is compared with prefs.themeMode and the second is shown. If the
    // stored key matches no pair, indexOfFirst yields -1 and PaneChoice receives that as the
    // selected index.
    val themes = listOf("follow" to "FOLLOW AMNI-DRIVE", "light" to "ALWAYS LIGHT", "dark" to "ALWAYS DARK", "sunset" to "SUNSET AUTO")
    PaneChoice("Map theme", themes.map { it.second }, themes.indexOfFirst { it.first == prefs.themeMode }) { i ->
        PrefsUpdateThemeMode(context, lightMap, themes[i].first)()
    }
    PaneHeader("3D world & camera")
    // flag takes a function from the old prefs to the new prefs. Each *PrefsCopy object below,
    // built from the toggle's new value, is passed in as that function.
    val flag = { copy: (AmniMapPrefs) -> AmniMapPrefs -> AmniMapStudio.update(context, lightMap, copy) }
    PaneToggle("3D camera tilt", "Tilts the horizon forward while driving and routing.", prefs.perspective3d) { flag(Perspective3dPrefsCopy(it)) }
    PaneToggle("Heading up", "3D view looks ahead in your direction instead of north up.", prefs.headingUp) { flag(HeadingUpPrefsCopy(it)) }
    PaneToggle("3D buildings", "City skylines and landmarks.", prefs.buildings3d) { flag(Buildings3dPrefsCopy(it)) }
    PaneToggle("3D trees", "Woodlands, parks and street trees.", prefs.trees3d) { flag(Trees3dPrefsCopy(it)) }
    PaneToggle("3D bridges & overpasses", "Raised highway spans and piers.", prefs.bridges3d) { flag(Bridges3dPrefsCopy(it)) }
    PaneToggle("Terrain shading", "Hills and elevation shading.", prefs.terrain) { flag(TerrainPrefsCopy(it)) }
    PaneToggle("Live traffic", "Congestion colors and live arrival delays.", prefs.traffic) { flag(TrafficPrefsCopy(it)) }
    // LOOKS, VEHICLES and PAINTS have the same key-label pair shape as themes, so one index serves
    // both the shown label and the key passed to the update object.
    PaneChoice("Map style", AmniMapStudio.LOOKS.map { it.second }, AmniMapStudio.LOOKS.indexOfFirst { it.first == prefs.look }) { i ->
        PrefsUpdateLook(context, lightMap, AmniMapStudio.LOOKS[i].first)()
    }
    PaneChoice("3D vehicle", AmniMapStudio.VEHICLES.map { it.second }, AmniMapStudio.VEHICLES.indexOfFirst { it.first == prefs.vehicle }) { i ->
        PrefsUpdateVehicle(context, lightMap, AmniMapStudio.VEHICLES[i].first)()
    }
    // Paint is matched by its hex key against prefs.paintHex, so a stored colour that is not in
    // PAINTS leaves the index at -1.
    PaneChoice("Vehicle paint", AmniMapStudio.PAINTS.map { it.second }, AmniMapStudio.PAINTS.indexOfFirst { it.first == prefs.paintHex }) { i ->
        PrefsUpdateHex(context, lightMap, AmniMapStudio.PAINTS[i].first)()
    }
    PaneHeader("Routing & voice")
    PaneToggle("Avoid highways", "Prefer local and scenic roads.", prefs.avoidHighways) { flag(AvoidHighwaysPrefsCopy(it)) }
    PaneToggle("Avoid tolls", "Route around toll roads and bridges.", prefs.avoidTolls) { flag(AvoidTollsPrefsCopy(it)) }
    // The voice keys follow the same scheme; the chosen key, not the label, is what reaches
    // PrefsUpdateVoiceMode.
    val voices = listOf("all" to "ALL TURNS & ALERTS", "alerts" to "ALERTS ONLY", "mute" to "MUTED")
    PaneChoice("Voice", voices.map { it.second }, voices.indexOfFirst { it.first == prefs.voiceMode }) { i ->
        PrefsUpdateVoiceMode(context, lightMap, voices[i].first)()
    }
}
