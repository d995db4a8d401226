package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Térkép és média oldal cseréje a split nézetben. */
class SwapMapMediaChange(private val scope: CoroutineScope, private val app: AmniDriveApp) : (Boolean) -> Unit {
    override fun invoke(s: Boolean) {
        // Callers cannot await this write; invoke returns before the store changes.
        scope.launch { app.themeStore.setSwapMapMedia(s) }
    }
}
