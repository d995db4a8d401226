package com.lordavex.drive.display

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

/**
 * Display routing.
 *
 * Enumerates displays via [DisplayManager]. The default display (0) is the primary driver
 * display; every other display is currently labelled as the rear-passenger display.
 */
class DisplayRouter(context: Context) {

    private val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    /** All displays the framework currently reports, labelled by our best guess of their role. */
    fun displays(): List<DisplayInfo> =
        dm.displays.map { d -> DisplayInfo(d.displayId, roleFor(d), d.name ?: "display-${d.displayId}") }

    /** The rear-passenger display id, or null if it can't be identified yet. */
    fun rearDisplayId(): Int? = displays().firstOrNull { it.role == DisplayRole.REAR_PASSENGER }?.displayId

    /**
     * Every non-default display gets REAR_PASSENGER, so rearDisplayId() returns whichever such
     * display DisplayManager lists first.
     */
    private fun roleFor(d: Display): DisplayRole = when {
        // DEFAULT_DISPLAY is id 0.
        d.displayId == Display.DEFAULT_DISPLAY -> DisplayRole.PRIMARY_DRIVER
        // Placeholder heuristic: presentation displays and all others map to the rear role.
        (d.flags and Display.FLAG_PRESENTATION) != 0 -> DisplayRole.REAR_PASSENGER
        else -> DisplayRole.REAR_PASSENGER
    }
}
