package com.lordavex.drive.helium

import android.content.Context
import android.content.Intent

/**
 * Opens Android Auto's own settings: tries the settings action first, then falls back to
 * the settings activity by its class name.
 */
internal fun openCarSettings(ctx: Context) {
    // The class-name fallback runs only when open returns false for the settings action.
    if (!HeliumSettings.open(
            ctx, Intent("com.google.android.projection.gearhead.SETTINGS"),
        )
    ) {
        HeliumSettings.open(
            ctx,
            Intent().setClassName(
                "com.google.android.projection.gearhead",
                "com.google.android.projection.gearhead.companion.settings.DefaultSettingsActivity",
            ),
        )
    }
}
