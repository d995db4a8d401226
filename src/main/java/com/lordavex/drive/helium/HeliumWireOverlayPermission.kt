/*
 * Opens the overlay-permission settings screen for this app.
 */
package com.lordavex.drive.helium

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

fun heliumWireOverlayPermission(ctx: Context) {
    // The package URI narrows the screen to this app alone.
    HeliumSettings.open(
        ctx,
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
    )
}
