package com.lordavex.drive.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Chamfered map pod: a glowing ChamferPod with the map inset by 3dp.
internal class BespokeLayoutHostMapPod(
    private val map: @Composable (Modifier, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The inner lambda draws map just as BespokeLayoutHostMapPodContent does.
        ChamferPod(modifier, 26.dp, true, BespokeLayoutHostMapPodContent(map)::invoke)
    }
}
