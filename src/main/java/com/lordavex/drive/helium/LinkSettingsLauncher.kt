package com.lordavex.drive.helium

import android.content.Context
import android.content.Intent

import com.lordavex.drive.LinkActivity

/** Opens the app's own Link screen. */
internal fun openLinkSettings(ctx: Context) {
    // An explicit intent, so it resolves to this app's LinkActivity.
    HeliumSettings.open(ctx, Intent(ctx, LinkActivity::class.java))
}
