/*
 * Runs one update check: it fetches the Drive release feed and the companion app catalog, computes
 * what is installed against what is offered, and publishes the result to OtaUpdater._state. The
 * state is written twice, first to mark checking as in progress and then with the full results, so
 * observers see the check start and finish. A feed failure leaves the previously stored release in
 * place, and a catalog failure keeps the built-in catalog. At the end it posts at most one system
 * notification, preferring a Drive update over a Map update. The quiet flag keeps the status line
 * unchanged at the start and hides fetch errors.
 */
package com.lordavex.drive.update

import android.content.Context
import android.util.Log

/**
 * Checks the OTA feed and the companion app catalog, updates the OTA state and
 * posts a system notification when an update is ready.
 */
fun checkForUpdatesBody(ctx: Context, quiet: Boolean) {
    val app: Context = ctx.applicationContext
    val bundled: OtaUpdater.BundledApkInfo? = OtaUpdater.readBundledAmniMap(app)
    OtaUpdater._state.value = OtaUpdater._state.value.copy(
        checking = true,
        errorMsg = null,
        bundledMap = bundled,
        statusMsg = if (quiet) {
            OtaUpdater._state.value.statusMsg
        } else {
            "Checking drive-updates.example for OTA updates…"
        },
    )

    val pm = app.packageManager
    val pkg = app.packageName
    val selfPair = OtaUpdater.installedVersion(pm, pkg)
    // These defaults apply only when installedVersion returns null for this app's own package.
    val selfCode = selfPair?.first?.toLong() ?: 115L
    val selfName = selfPair?.second ?: "1.16.10"

    var selfRelease = OtaUpdater._state.value.selfRelease
    var catalogApps = OtaUpdater.FALLBACK_CATALOG
    var fetchError: String? = null
    // The value changes once every 15 seconds, so two checks within the same 15-second window send
    // the same cb query value.
    val cacheBuster = System.currentTimeMillis() / 15_000L

    try {
        val raw = OtaUpdater.fetchText(
            "${OtaUpdater.baseUrl}/drive/android-latest.json?cb=$cacheBuster",
        )
        // selfRelease starts from the stored state, so if this fetch or parse throws, the last
        // known release is kept.
        selfRelease = OtaUpdater.parseReleaseJson(raw)
    } catch (t: Throwable) {
        fetchError = "Could not reach OTA feed: ${t.message}"
        Log.w("Amni.OTA", "feed check failed: ${t.message}")
    }

    try {
        val cat = OtaUpdater.fetchText(
            "${OtaUpdater.baseUrl}/drive/apps-catalog.json?cb=$cacheBuster",
        )
        val parsed = OtaUpdater.parseCatalogJson(cat)
        // An empty parsed catalog is ignored, so the built-in fallback list stays in use.
        if (parsed.isNotEmpty()) {
            catalogApps = parsed
        }
    } catch (t: Throwable) {
        Log.w("Amni.OTA", "catalog fetch failed (using built-in): ${t.message}")
    }
    // The merge runs whether the catalog came from the network or from the fallback.
    catalogApps = OtaUpdater.mergeBundledIntoCatalog(catalogApps, bundled)

    val now = System.currentTimeMillis()
    // The check time is recorded even when both fetches failed.
    OtaUpdater.lastFgCheckMs = now
    app.getSharedPreferences("amni_ota", Context.MODE_PRIVATE)
        .edit().putLong("last_check_ms", now).apply()

    val statuses = catalogApps.map { e ->
        val inst = OtaUpdater.installedVersion(pm, e.packageName)
        // This is true only for the amni-map entry. For example, a bundled versionCode of 20
        // against a catalog versionCode of 20 counts as current, but 19 does not.
        val prebundledCurrent = e.id == "amni-map" &&
            bundled != null &&
            bundled.versionCode >= e.versionCode
        OtaUpdater.CompanionAppStatus(
            e,
            inst != null,
            inst?.first?.toLong() ?: 0L,
            inst?.second,
            prebundledCurrent,
        )
    }
    // The release must be strictly newer. An equal versionCode is not treated as an update.
    val driveDownloadReady =
        selfRelease != null && selfRelease!!.versionCode > selfCode

    val driveReady = driveDownloadReady
    val appsReady = statuses.count { it.updateAvailable }
    val statusMsg = when {
        fetchError != null && quiet -> null
        fetchError != null -> null
        driveReady ->
            "Amni-Drive v${selfRelease!!.versionName} is ready to install OTA"
        appsReady > 0 ->
            "$appsReady Amni companion app update${if (appsReady > 1) "s" else ""} ready"
        !quiet ->
            "Everything is up to date (v$selfName)"
        else -> null
    }

    // Fetch errors are shown only on non-quiet checks.
    OtaUpdater._state.value = OtaUpdater._state.value.copy(
        checking = false,
        lastCheckedMs = now,
        autoCheckEnabled = OtaUpdater.isAutoCheckEnabled(app),
        currentVersionCode = selfCode,
        currentVersionName = selfName,
        selfRelease = selfRelease,
        selfUpdateAvailable = driveDownloadReady,
        bundledMap = bundled,
        apps = statuses,
        statusMsg = statusMsg,
        errorMsg = if (quiet) null else fetchError,
    )

    // System notification: prefer the Drive release, else the Map update.
    val driveDue =
        driveDownloadReady && selfRelease != null
    if (!driveDue) {
        val nextMap = statuses.firstOrNull { it.app.id == "amni-map" && it.updateAvailable }
        if (nextMap != null) {
            // The notification key includes the catalog versionCode, so each Map version gets its
            // own key.
            OtaUpdater.maybePostSystemNotification(
                app,
                "map_${nextMap.app.versionCode}",
                "Amni-Map v${nextMap.app.versionName} Update Ready",
                if (nextMap.prebundled) {
                    "Included inside Amni-Drive — tap for instant offline install."
                } else {
                    "Tap to install the companion 3D map update."
                },
            )
        }
    } else {
        val notes = selfRelease!!.notes
        OtaUpdater.maybePostSystemNotification(
            app,
            "drive_${selfRelease!!.versionCode}",
            "Amni-Drive v${selfRelease!!.versionName} Update Ready",
            notes.ifBlank { "Tap to install the signed OTA update in one tap." },
        )
    }
}
