package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Close the menu, then run the OTA action. */
private class CloseMenuAndTriggerOta(
    private val triggerOtaAction: () -> Unit,
    private val menuOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The menu closes first, so it stays shut even if the OTA action throws.
     */
    override fun invoke() { menuOpenDelegate.value = false; triggerOtaAction() }
}
