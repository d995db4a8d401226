package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Close the menu, then open the settings. */
private class CloseMenuAndOpenSettings(
    private val onOpenSettings: () -> Unit,
    private val menuOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The menu closes first, so it stays shut even if onOpenSettings throws.
     */
    override fun invoke() { menuOpenDelegate.value = false; onOpenSettings() }
}
