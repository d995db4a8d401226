/*
 * Click handler that passes its stored app to the onPick callback.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

class PickAppAction(
    private val onPick: (AppEntry) -> Unit,
    private val app: AppEntry,
) : () -> Unit {
    override fun invoke() {
        onPick(app)
    }
}
