package com.lordavex.drive.aa

import com.lordavex.drive.launcher.AppEntry

/**
 * Ignores the chosen entry, so selecting an app has no effect.
 */
internal object NoOpRearLaunch : (AppEntry) -> Unit {
    override fun invoke(entry: AppEntry) {}
}
