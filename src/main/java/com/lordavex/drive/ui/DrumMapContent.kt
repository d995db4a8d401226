/*
 * Adapts a two-argument map composable to a (Modifier) -> Unit slot, always passing false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DrumMapContent(
    private val map: @Composable (Modifier, Boolean) -> Unit,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(m: Modifier) {
        map.invoke(m, false)
    }
}
