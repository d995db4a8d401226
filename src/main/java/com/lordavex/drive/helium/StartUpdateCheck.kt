/*
 * Launches an update check on HeliumSettings.bg, unless the state already shows a check running.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.launch

internal suspend fun Context.startUpdateCheck() {
    if (OtaUpdater.state.value.checking) return
    // launch returns at once, and the check runs in the bg scope after this function ends.
    HeliumSettings.bg.launch { OtaUpdater.checkForUpdates(this@startUpdateCheck, false) }
}
