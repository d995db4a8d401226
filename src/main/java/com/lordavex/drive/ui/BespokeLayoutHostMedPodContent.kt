/*
 * Supplies the body of a media pod: called with the pod's BoxScope, it draws the media lambda
 * filling the box.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BespokeLayoutHostMedPodContent(
    private val media: @Composable (Modifier, Boolean) -> Unit,
    private val dense: Boolean
) {
    @Composable
    operator fun invoke(t: BoxScope) {
        // The inset is 4dp, one more than the map pod's 3dp, and dense is forwarded unchanged as
        // media's Boolean argument.
        media(Modifier.fillMaxSize().padding(4.dp), dense)
    }
}
