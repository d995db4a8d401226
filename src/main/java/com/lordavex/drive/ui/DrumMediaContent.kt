/*
 * Adapts a two-argument media composable to a (Modifier) -> Unit slot, passing the dense value
 * fixed at construction.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DrumMediaContent(
    private val media: @Composable (Modifier, Boolean) -> Unit,
    private val dense: Boolean,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(m: Modifier) {
        media.invoke(m, dense)
    }
}
