/*
 * A callback that accepts an AppEntry, ignores it and does nothing.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

internal object HomeTiles8 : Function1<AppEntry, Unit> {
    override fun invoke(it: AppEntry) {
    }
}
