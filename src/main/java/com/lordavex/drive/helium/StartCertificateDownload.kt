package com.lordavex.drive.helium

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Download the certificate on the IO dispatcher. */
fun startCertificateDownload(context: Context) {
    HeliumSettings.msg = "Downloading certificate..."
    // Returns at once; the status message is set before the download starts.
    HeliumSettings.bg.launch(Dispatchers.IO) { context.installAaCert() }
}
