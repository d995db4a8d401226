/*
 * Supplies the body of a map pod: called with the pod's BoxScope, it draws the map lambda filling
 * the box.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BespokeLayoutHostMapPodContent(
    private val map: @Composable (Modifier, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(t: BoxScope) {
        // The 3dp inset keeps the map inside the pod's edge, and false is always passed as the
        // map's Boolean argument.
        map(Modifier.fillMaxSize().padding(3.dp), false)
    }
}
