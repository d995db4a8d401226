package com.lordavex.drive.update

/** Publishes download progress, clamped to 0.01–0.99, to the OTA state. */
internal val DownloadProgressCallback: (Float) -> Unit = { f ->
    OtaUpdater._state.value = OtaUpdater._state.value.copy(
        downloadProgress = f.coerceIn(0.01f, 0.99f),
    )
}
