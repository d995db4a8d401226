package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class BespokeLayoutHostMapPod(
    private val map: (Modifier, Boolean, Composer, Int) -> Unit
) : (Modifier, Composer, Int) -> Unit {
    override fun invoke(t: Modifier, composer: Composer, i: Int) {
        var `$dirty` = i
        val modifier = t
        // If the caller left the modifier bits (mask 0xE) unset, they are filled in: 4 when the
        // modifier changed, 2 when not.
        if ((`$dirty` and 0xE) == 0) {
            `$dirty` =
                `$dirty` or if (composer.changed(modifier)) 4 else 2
        }
        // The skip check uses the wider mask 0x5B and the value 0x12, so a changed modifier forces
        // the chamfered pod to redraw.
        if ((`$dirty` and 0x5B) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-2119720536, `$dirty`, -1, "com.lordavex.drive.ui.BespokeLayoutHost.<anonymous>.<anonymous>.<anonymous> (BespokeCockpit.kt:1140)")
            }
            // The inner lambda draws map just as BespokeLayoutHostMapPodContent does; only the
            // modifier bits from dirty are carried into the call.
            ChamferPod(modifier, 26.dp, true, composableLambda(composer, 589220670, true) { _: BoxScope, composer: Composer, i: Int ->
                    if ((i and 0x51) == 0x10 && composer.skipping) {
                        composer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                            traceEventStart(589220670, i, -1, "com.lordavex.drive.ui.BespokeLayoutHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BespokeCockpit.kt:1140)")
                        }
                        map(Modifier.fillMaxSize().padding(3.dp), false, composer, 54)
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                }
            , composer, (`$dirty` and 0xE) or 0xDB0, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
