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

private class BespokeLayoutHostWidgetsContent(
    private val widgets: (Modifier, Composer, Int) -> Unit
) : BoxScope.(Composer, Int) -> Unit {
    override fun invoke(t: BoxScope, composer: Composer, i: Int) {
        // The skip condition matches the other pod contents; otherwise widgets is drawn inside the
        // same trace pairing.
        if ((i and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1192737752, i, -1, "com.lordavex.drive.ui.BespokeLayoutHost.<anonymous>.<anonymous>.<anonymous> (BespokeCockpit.kt:1153)")
            }
            // Unlike map and media, widgets takes no Boolean flag, and it gets the widest padding,
            // 9.dp.
            widgets(Modifier.fillMaxSize().padding(9.dp), composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
