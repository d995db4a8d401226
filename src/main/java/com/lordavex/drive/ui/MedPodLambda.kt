/*
 * Adapts a two-argument media composable into a composable that takes only a Modifier, drawing it
 * inside a ChamferPod sized with 22.dp and keeping the dense flag captured at construction.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MedPodLambda(
    private val media: @Composable (Modifier, Boolean) -> Unit,
    private val dense: Boolean,
) : @Composable (Modifier) -> Unit {

    @Composable
    override fun invoke(m: Modifier) {
        // A new host object is built on each composition, and its invoke is handed to the pod as
        // content with the current media and dense values.
        ChamferPod(m, 22.dp, content = BespokeLayoutHostMedPodContent(media, dense)::invoke)
    }
}
