package com.lordavex.drive

import com.lordavex.drive.launcher.AppEntry

/** Central-host rear launch: the "launch rear" tile forwards to the
 *  controller's rear launch. */
internal class HostRearLauncher(
    private val controller: DriveController,
) : (AppEntry) -> Unit {
    override fun invoke(e: AppEntry) {
        // No gate decision comes back here; rear launch returns nothing.
        controller.launchRear(e)
    }
}
