/*
 * Binds one AppEntry to onQuickLaunch, so each invoke passes that same entry.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

private class ShortcutLaunchAction(private val onQuickLaunch: (AppEntry) -> Unit, private val app: AppEntry) : () -> Unit { override fun invoke() = onQuickLaunch(app) }
