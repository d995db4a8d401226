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

private class BespokeLayoutHostMapPodContent(
    private val map: (Modifier, Boolean, Composer, Int) -> Unit
) : BoxScope.(Composer, Int) -> Unit {
    override fun invoke(t: BoxScope, composer: Composer, i: Int) {
        // The whole group is skipped only when the masked bits equal 0x10 and the composer allows
        // skipping; otherwise map is drawn.
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Trace start and end sit behind the same check, so they stay paired.
                traceEventStart(2106622049, i, -1, "com.lordavex.drive.ui.BespokeLayoutHost.<anonymous>.<anonymous>.<anonymous> (BespokeCockpit.kt:1131)")
            }

            map(Modifier.fillMaxSize().padding(3.dp), false, composer, 54)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
