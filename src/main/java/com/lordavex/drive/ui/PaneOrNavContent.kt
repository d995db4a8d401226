package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Render the pane content when the pane is open, otherwise the nav list. */
@Composable
fun BoxScope.PaneOrNavContent(
    pane: @Composable () -> Unit,
    navList: @Composable () -> Unit,
    paneOpen: MutableState<Boolean>,
) {
    // This read subscribes the composable, so toggling paneOpen recomposes it and renders exactly
    // one branch.
    val paneIsOpen = paneOpen.value
    if (paneIsOpen) {
        pane()
    } else {
        navList()
    }
}
