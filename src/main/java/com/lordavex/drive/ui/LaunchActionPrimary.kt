/*
 * Tap handler for one app: it clears the keyboard flag first, then calls onLaunch with the bound
 * AppEntry.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class LaunchActionPrimary(
    private val onLaunch: (AppEntry) -> Unit,
    private val app: AppEntry,
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKb.value = false
        onLaunch(app)
    }
}
