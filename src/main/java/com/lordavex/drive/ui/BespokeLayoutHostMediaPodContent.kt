/*
 * Supplies the body of a media pod and behaves the same as BespokeLayoutHostMedPodContent: media
 * fills the box, with dense passed through.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BespokeLayoutHostMediaPodContent(
    private val media: @Composable (Modifier, Boolean) -> Unit,
    private val dense: Boolean
) {
    @Composable
    operator fun invoke(t: BoxScope) {
        // Each side is inset by 4dp, so a 200dp box leaves media 192dp.
        media(Modifier.fillMaxSize().padding(4.dp), dense)
    }
}
