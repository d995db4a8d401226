package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.AaCertStore

/** Delete any downloaded or imported certificate. */
fun clearCertificate(context: Context) {
    // Both stores are cleared, so neither a downloaded nor an imported certificate remains.
    AaCertStore.clearDownloaded(context); AaCertStore.clearImported(context)
    HeliumSettings.msg = "Certificate cleared"
}
