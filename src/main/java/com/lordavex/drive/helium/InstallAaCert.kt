/*
 * Downloads the certificate through AaCertStore and reports the outcome in HeliumSettings.msg.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.AaCertStore

internal suspend fun Context.installAaCert() {
    // Success shows the certificate's expiry label, and failure shows the exception message.
    HeliumSettings.msg = AaCertStore.downloadFromIscle(this).fold(
        { s -> "Certificate installed, valid until ${s.expiryLabel()}" },
        { e -> "Download failed: ${e.message}" },
    )
}
