package com.lordavex.drive.ui

import android.os.Bundle

/**
 * The map-config values held by [AmniMapStudio] and sent to the car map as a [Bundle] via
 * [toBundle].
 */
data class AmniMapPrefs(
    val themeMode: String = "follow",   // follow | dark | light | sunset
    val look: String = "auto",          // see AmniMapStudio.LOOKS
    val vehicle: String = "sedan",      // see AmniMapStudio.VEHICLES
    val paintHex: Long = 0xFFC89B4EL,   // vehicle paint (ARGB)
    val perspective3d: Boolean = true,  // 3D perspective
    val headingUp: Boolean = true,      // heading-up vs north-up
    val buildings3d: Boolean = true,    // 3D extruded buildings
    val trees3d: Boolean = true,        // 3D trees
    val bridges3d: Boolean = true,      // 3D bridges
    val terrain: Boolean = true,        // hillshade / relief
    val traffic: Boolean = true,        // traffic flow overlay
    val avoidHighways: Boolean = false, // route avoids motorways
    val avoidTolls: Boolean = false,    // route avoids tolls
    val voiceMode: String = "all",      // turn-prompt voice; "mute" silences it
) {
    /** The raw theme mode resolved against the host theme's light-ness, one of "dark" |
     *  "light" | "sunset". */
    fun effectiveTheme(hostIsLight: Boolean): String = when (themeMode) {
        "dark" -> "dark"; "light" -> "light"; "sunset" -> "sunset"
        else -> if (hostIsLight) "light" else "dark"   // "follow": mirror the host theme
    }

    /** The bundle sent to the car map, including the resolved theme. Pass [hostIsLight] = the
     *  host theme's light-ness. */
    fun toBundle(hostIsLight: Boolean, shape: String = "rect"): Bundle = Bundle().apply {
        putString("shape", shape)
        // Only the resolved theme is sent, so the car map never receives "follow".
        putString("theme", effectiveTheme(hostIsLight))
        putString("look", look); putString("vehicle", vehicle); putLong("paint", paintHex)
        // The car map takes a north-up flag, so it is the inverse of headingUp.
        putBoolean("tilt", perspective3d); putBoolean("north", !headingUp)
        putBoolean("buildings3d", buildings3d); putBoolean("trees3d", trees3d)
        putBoolean("bridges3d", bridges3d); putBoolean("relief", terrain)
        putBoolean("traffic", traffic)
        putBoolean("noHw", avoidHighways); putBoolean("noToll", avoidTolls)
        // "mute" is sent only as this boolean and voiceMode is left out of the bundle, so the
        // receiver never sees "mute" as a voice mode.
        putBoolean("mute", voiceMode == "mute")
        if (voiceMode != "mute") putString("voiceMode", voiceMode)
    }
}
