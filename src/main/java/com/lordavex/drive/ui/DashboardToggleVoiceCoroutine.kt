/*
 * Writes the opposite of cfg.voiceNav through a new ConfigStore, reading the value held in cfg
 * rather than the stored one.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig

internal class DashboardToggleVoiceCoroutine(
    private val ctxRoot: Context,
    private val cfg: DriveConfig,
) {
    suspend fun invoke() {
        ConfigStore(ctxRoot).setVoiceNav(!cfg.voiceNav)
    }
}
