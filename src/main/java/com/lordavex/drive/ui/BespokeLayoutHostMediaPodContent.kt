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

private class BespokeLayoutHostMediaPodContent(
    private val media: (Modifier, Boolean, Composer, Int) -> Unit,
    private val dense: Boolean
) : BoxScope.(Composer, Int) -> Unit {
    override fun invoke(t: BoxScope, composer: Composer, i: Int) {
        // The skip rule matches the map pod: masked bits equal to 0x10 plus an allowed skip mean
        // media is not called.
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(2091571096, i, -1, "com.lordavex.drive.ui.BespokeLayoutHost.<anonymous>.<anonymous>.<anonymous> (BespokeCockpit.kt:1134)")
            }
            // The dense flag given at construction is passed through unchanged, with 4.dp of
            // padding against 3.dp for map.
            media(Modifier.fillMaxSize().padding(4.dp), dense, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
