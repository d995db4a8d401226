package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.WirelessAaService

/** Connect wireless Android Auto over TCP :5277. */
fun connectWirelessTcp(context: Context) {
    // Host and port are fixed here, with no discovery or fallback attempted.
    WirelessAaService.connectTcp(context, "192.168.43.1", 5277)
}
