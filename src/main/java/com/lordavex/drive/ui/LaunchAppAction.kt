package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

/** Launches the given app when a wheel item is tapped. */
private class LaunchAppAction(private val onLaunch: (AppEntry) -> Unit, private val app: AppEntry) :
    () -> Unit {
    /**
     * The app is fixed at construction, so every tap launches that same entry.
     */
    override fun invoke() = onLaunch(app)
}
