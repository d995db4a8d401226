package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class BespokeLayoutHostMedPodContent(
    private val media: (Modifier, Boolean, Composer, Int) -> Unit,
    private val dense: Boolean
) : BoxScope.(Composer, Int) -> Unit {
    override fun invoke(t: BoxScope, composer: Composer, i: Int) {
        // The skip rule and trace pairing match BespokeLayoutHostMediaPodContent, so a skipped
        // group never calls media.
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1316643022, i, -1, "com.lordavex.drive.ui.BespokeLayoutHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BespokeCockpit.kt:1143)")
            }
            // dense and 4.dp padding match BespokeLayoutHostMediaPodContent, so both media paths
            // render the same way.
            media(Modifier.fillMaxSize().padding(4.dp), dense, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
