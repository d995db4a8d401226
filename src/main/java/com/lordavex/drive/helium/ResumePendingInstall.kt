/*
 * Hands this context to OtaUpdater.resumePendingInstall.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.update.OtaUpdater

internal suspend fun Context.resumePendingInstall() = OtaUpdater.resumePendingInstall(this)
