/*
 * Opens the project web page with a standard VIEW intent through HeliumSettings.open.
 */
package com.lordavex.drive.helium

import android.content.Context
import android.content.Intent
import android.net.Uri

internal suspend fun Context.openProjectPage() =
    HeliumSettings.open(this, Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app")))
