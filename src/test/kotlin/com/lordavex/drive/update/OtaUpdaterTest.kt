/*
 * Exercises OtaUpdater against UpdateServerStub, which answers from files written into a temporary
 * folder. The tests cover the release check and its notification, download with SHA-256 checking
 * and hand-off to the package installer, and an install held as pending until install permission
 * is granted. They also cover the companion-app catalog, the fallback on server errors, JSON
 * parsing rules and the auto-check switch. OtaUpdater is a shared object, so setUp points it at
 * the new server and resets its state before each test.
 */
package com.lordavex.drive.update

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServerStub
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OtaUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: UpdateServerStub
    private lateinit var root: File

    @Before fun setUp() {
        root = tmp.newFolder("updates")
        server = UpdateServerStub(root)
        OtaUpdater.baseUrl = server.baseUrl
        OtaUpdater._state.value = OtaUpdater.OtaState()
        // FileProvider caches its roots statically; each Robolectric test has another cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After fun tearDown() = server.close()

    /**
     * Writes a release feed with versionCode set to code, versionName "1." plus code and an empty
     * sha256, pointing at drive/drive.apk on the server. For example, feed(116) gives version name
     * 1.116, which appears in the notification title.
     */
    private fun feed(code: Long) = File(root, "android-latest.json").writeText(
        """{"versionCode":$code,"versionName":"1.$code","url":"${server.baseUrl}/drive/drive.apk","sha256":"","notes":"n"}""",
    )

    /**
     * Lowercase hex digest with two digits per byte. The test passes it uppercased, so the
     * updater's comparison must ignore case.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test fun newerReleaseShowsAsAvailableAndEqualOneDoesNot() = runBlocking {
        feed(116)
        OtaUpdater.checkForUpdates(app, false)
        val s = OtaUpdater.state.value
        assertTrue(s.selfUpdateAvailable)
        assertEquals(116L, s.selfRelease?.versionCode)
        assertEquals(1, s.totalUpdatesCount)
        assertTrue(s.lastCheckedMs > 0)
        // single() requires that exactly one notification was posted.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Amni-Drive v1.116 Update Ready", note.extras.getString(Notification.EXTRA_TITLE))
        feed(115)
        OtaUpdater.checkForUpdates(app, false)
        // After a release that is not newer, the available flag clears.
        assertFalse(OtaUpdater.state.value.selfUpdateAvailable)
        assertEquals("Everything is up to date (v1.16.10)", OtaUpdater.state.value.statusMsg)
    }

    @Test fun downloadWithRightHashReachesInstallerAndWrongHashDoesNot() = runBlocking {
        // Install permission is granted so that a verified download goes straight to the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        File(root, "apps").mkdirs()
        File(root, "apps/m.apk").writeBytes(apk)
        // The file is fetched through the server's /redirect/ path rather than from apps/m.apk
        // directly.
        val url = "${server.baseUrl}/redirect/drive/apps/m.apk"
        // A digest that does not match the file: the method returns false, no activity is started
        // and errorMsg names the failed check.
        assertFalse(OtaUpdater.downloadAndInstall(app, "m", "M 2", url, "00".repeat(32)))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(OtaUpdater.state.value.errorMsg!!.contains("SHA-256 verification failed"))

        // The matching digest, in upper case, is accepted, and an ACTION_VIEW intent with the
        // package-archive type is started.
        assertTrue(OtaUpdater.downloadAndInstall(app, "m", "M 2", url, sha(apk).uppercase()))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // Progress ends at 1, and the saved file holds exactly the bytes served.
        assertEquals(1f, OtaUpdater.state.value.downloadProgress)
        assertTrue(File(OtaUpdater.state.value.downloadedFilePath!!).readBytes().contentEquals(apk))
    }

    @Test fun withoutInstallPermissionTheApkWaitsAsPending() = runBlocking {
        File(root, "drive.apk").writeBytes(byteArrayOf(1, 2, 3))
        feed(116)
        OtaUpdater.checkForUpdates(app, true)
        // Without install permission, the primary action keeps the downloaded APK's path as
        // pending and raises an actionable banner instead of starting the installer.
        OtaUpdater.installPrimaryAction(app)
        val s = OtaUpdater.state.value
        assertNotNull(s.pendingInstallApkPath)
        assertTrue(s.hasActionableBanner)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Clears any activities started earlier, so the next one read is the installer's.
        shadowOf(app).clearNextStartedActivities()
        assertTrue(OtaUpdater.resumePendingInstall(app))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertNull(OtaUpdater.state.value.pendingInstallApkPath)
    }

    @Test fun catalogMarksAnInstalledOlderCompanionAsUpdatable() = runBlocking {
        // The companion is installed at versionCode 3 while the catalog lists 4, so it is marked
        // updatable. The second catalog app is not installed at all.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.amniscient.map"; longVersionCode = 3; versionName = "1.3" },
        )
        File(root, "apps-catalog.json").writeText(
            """{"apps":[{"id":"amni-map","name":"Amni-Map","packageName":"com.amniscient.map","versionCode":4,"versionName":"1.4"},
               {"id":"other","name":"O","packageName":"com.example.other","versionCode":9}]}""",
        )
        OtaUpdater.checkForUpdates(app, true)
        val (map, other) = OtaUpdater.state.value.apps
        assertTrue(map.installed && map.updateAvailable)
        assertEquals("1.3", map.installedVersionName)
        assertFalse(other.installed || other.updateAvailable)
        // No release feed is written in this test, so the single update counted is the
        // companion's.
        assertEquals(1, OtaUpdater.state.value.totalUpdatesCount)
    }

    @Test fun serverErrorKeepsFallbackCatalogAndReportsTheFeed() = runBlocking {
        // No feed file exists, so the request gets HTTP 404. The state keeps the fallback catalog,
        // whose only app is amni-map, and a later check with true clears errorMsg.
        OtaUpdater.checkForUpdates(app, false)
        val s = OtaUpdater.state.value
        assertFalse(s.checking || s.selfUpdateAvailable)
        assertTrue(s.errorMsg!!.startsWith("Could not reach OTA feed: HTTP 404"))
        assertEquals(listOf("amni-map"), s.apps.map { it.app.id })
        OtaUpdater.checkForUpdates(app, true)
        assertNull(OtaUpdater.state.value.errorMsg)
    }

    @Test fun bundledMapIsReportedMissing() = runBlocking {
        // No bundled map is present, so reading returns null, and installing fails and leaves an
        // error message.
        assertNull(OtaUpdater.readBundledAmniMap(app))
        assertFalse(OtaUpdater.installBundledAmniMap(app))
        assertNotNull(OtaUpdater.state.value.errorMsg)
    }

    @Test fun parsingRules() {
        // A release needs both versionCode and url; either one alone gives null.
        assertNull(OtaUpdater.parseReleaseJson("""{"versionCode":5}"""))
        assertNull(OtaUpdater.parseReleaseJson("""{"url":"u"}"""))
        assertEquals("abc", OtaUpdater.parseReleaseJson("""{"versionCode":5,"url":"u","sha256":"abc"}""")?.sha256)
        // Catalog entries need both id and packageName, so only "a" survives. Its name is "a"
        // because the entry gives no name.
        val apps = OtaUpdater.parseCatalogJson("""[{"id":"a","packageName":"p.a","versionCode":2},{"id":"b"},{"packageName":"p.c"}]""")
        assertEquals(listOf("a"), apps.map { it.name })
        // The fallback catalog holds a single entry, and merging bundled info with versionCode 7
        // into it sets that entry's versionCode to 7.
        val merged = OtaUpdater.mergeBundledIntoCatalog(
            OtaUpdater.FALLBACK_CATALOG, OtaUpdater.BundledApkInfo(7, "2.0", "x"),
        )
        assertEquals(7L, merged.single().versionCode)
    }

    @Test fun autoCheckSwitchStopsDueChecks() = runBlocking {
        feed(116)
        OtaUpdater.setAutoCheckEnabled(app, false)
        // With auto-check off, checkIfDue does nothing, so lastCheckedMs stays 0.
        OtaUpdater.checkIfDue(app)
        assertEquals(0L, OtaUpdater.state.value.lastCheckedMs)
        OtaUpdater.setAutoCheck(app, true)
        // Once auto-check is back on, the due check runs and finds release 116.
        OtaUpdater.checkIfDue(app)
        assertTrue(OtaUpdater.state.value.selfUpdateAvailable)
        val requests = server.requests.size
        // A second due check straight after sends no request to the server.
        OtaUpdater.checkIfDue(app)
        assertEquals(requests, server.requests.size)
    }
}
