/*
 * Click handler that reads the running flag of the current wireless state, then calls
 * WirelessAaService.stop when it is set and start otherwise.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.State
import com.lordavex.drive.wire.WirelessAaService

internal class WirelessToggleClick(private val ctx: Context, private val waa: State<WirelessAaService.WirelessState>) :
        () -> Unit {
    override fun invoke() {
        if (waa.value.running) WirelessAaService.stop(ctx) else WirelessAaService.start(ctx)
    }
}
