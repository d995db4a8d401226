package com.lordavex.drive.ui

import com.lordavex.drive.update.OtaUpdater

/** Download progress clamped to at least 2% so a sliver is always shown. */
private class InAppUpdatePromptDownloadProgress(
    private val ota: OtaUpdater.OtaState,
) : () -> Float {
    /**
     * Zero progress shows 0.02; anything above 1 shows as full.
     */
    override fun invoke() =
        ota.downloadProgress.coerceIn(0.02f, 1f)
}
