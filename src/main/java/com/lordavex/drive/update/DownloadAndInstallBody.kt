/*
 * Downloads an APK into the cache and checks its SHA-256 when an expected value is given. It then
 * moves the file into place and hands it to the installer. Progress and errors go to
 * OtaUpdater._state, and DownloadProgressCallback updates progress during the transfer. For
 * amni-map, the bundled APK can replace the download, either before the download starts or after
 * it fails.
 */
package com.lordavex.drive.update

import android.content.Context
import android.util.Log

import java.io.File

/**
 * Downloads an APK, verifies its SHA-256 when one is given and launches the installer.
 * Amni-Map is installed from the bundled APK when that is at least as new as the catalog entry.
 */
internal suspend fun downloadAndInstallBody(
    ctx: Context,
    id: String,
    label: String,
    url: String,
    expectedSha256: String,
): Boolean {
    val app = ctx.applicationContext
    if (id == "amni-map") {
        val bundled = OtaUpdater.readBundledAmniMap(app)
        // If the state has no amni-map entry, need is 0, so any bundled APK qualifies. A bundled
        // versionCode of 30 against need 0 installs from the bundle.
        val need = OtaUpdater._state.value.apps.firstOrNull { it.app.id == "amni-map" }?.app?.versionCode ?: 0L
        if (bundled != null && bundled.versionCode >= need) {
            return OtaUpdater.installBundledAmniMap(app)
        }
    }
    // Only one download runs at a time. This check comes after the bundled shortcut, so a bundled
    // install is not blocked by a running download.
    if (OtaUpdater._state.value.downloadingId != null) return false
    OtaUpdater._state.value = OtaUpdater._state.value.copy(
        downloadingId = id,
        downloadProgress = 0.01f,
        statusMsg = "Downloading $label…",
        errorMsg = null,
    )
    try {
        val dir = File(app.cacheDir, "ota").apply { mkdirs() }
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, so
        // "amni map" becomes "amni_map".
        val safeName = id.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val partTarget = File(dir, "$safeName.apk.part")
        val target = File(dir, "$safeName.apk")
        // A leftover partial file from an earlier attempt is removed before the new download.
        if (partTarget.exists()) partTarget.delete()

        val gotSha = OtaUpdater.downloadWithRedirects(
            url,
            partTarget,
            DownloadProgressCallback,
        )

        val exp = expectedSha256.trim().lowercase()
        // An empty or blank expected hash skips verification. Otherwise the comparison ignores
        // case.
        if (exp.isNotEmpty() && !gotSha.equals(exp, ignoreCase = true)) {
            partTarget.delete()
            throw IllegalStateException(
                "SHA-256 verification failed (expected ${exp.take(12)}…, got ${gotSha.take(12)}…)",
            )
        }
        if (target.exists()) target.delete()
        // If renaming fails, the file is copied and the partial file is then deleted.
        if (!partTarget.renameTo(target)) {
            partTarget.copyTo(target, overwrite = true)
            partTarget.delete()
        }

        OtaUpdater._state.value = OtaUpdater._state.value.copy(
            downloadingId = null,
            downloadProgress = 1f,
            downloadedFilePath = target.absolutePath,
            statusMsg = "$label verified — launching installer…",
        )
        return OtaUpdater.launchApkInstaller(app, target, label)
    } catch (e: Exception) {
        Log.w("Amni.OTA", "downloadAndInstall($id) failed: ${e.message}")
        // Fall back to the bundled APK if present.
        if (id == "amni-map" && OtaUpdater.readBundledAmniMap(app) != null) {
            OtaUpdater._state.value = OtaUpdater._state.value.copy(
                downloadingId = null,
                downloadProgress = 0f,
            )
            return OtaUpdater.installBundledAmniMap(app)
        }
        OtaUpdater._state.value = OtaUpdater._state.value.copy(
            downloadingId = null,
            downloadProgress = 0f,
            statusMsg = null,
            errorMsg = "$label download failed: ${e.message}",
        )
        return false
    }
}
