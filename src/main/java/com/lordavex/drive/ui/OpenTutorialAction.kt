package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

private class OpenTutorialAction(
    private val onOpenTutorial: () -> Unit,
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    /**
     * The menu is closed before the tutorial callback runs.
     */
    override fun invoke() { menuOpen.value = false; onOpenTutorial() }
}
