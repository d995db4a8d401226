/*
 * Supplies the body of the widgets pod: called with the pod's BoxScope, it draws the widgets
 * lambda filling the box.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BespokeLayoutHostWidgetsContent(
    private val widgets: @Composable (Modifier) -> Unit
) {
    @Composable
    operator fun invoke(t: BoxScope) {
        // The 9dp inset is the widest of these pod bodies; widgets takes no Boolean flag.
        widgets(Modifier.fillMaxSize().padding(9.dp))
    }
}
