/*
 * Hands the caller's pane composable straight back, adding nothing around it.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
fun BoxScope.GlassCardPaneContent(
    pane: @Composable () -> Unit
) {
    pane()
}
