package com.lordavex.drive.helium

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The system "Display over other apps" (overlay) permission screen for this package. */
internal fun openOverlayPermissionSettings(ctx: Context) {
    // The package: URI opens this app's own overlay toggle rather than the list of all apps.
    HeliumSettings.open(
        ctx,
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${ctx.packageName}"),
        ),
    )
}
