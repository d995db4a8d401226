/*
 * Hands off to OtaUpdater to resume an install left pending.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.update.OtaUpdater

internal fun resumePendingInstall(context: Context) {
        OtaUpdater.resumePendingInstall(context)
    }
