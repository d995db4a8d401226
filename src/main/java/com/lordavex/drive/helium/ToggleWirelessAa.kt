package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.WirelessAaService

/** Start or stop the wireless Android Auto service depending on its current state. */
fun toggleWirelessAa(context: Context) {
    // The choice uses the snapshot in state.value at the moment of the call.
    val running = WirelessAaService.state.value.running
    if (running) WirelessAaService.stop(context) else WirelessAaService.start(context)
}
