/*
 * Covers crash capture and the report screen, with a local gateway stub in place of the upload
 * service. An uncaught exception on another thread must produce a single scrubbed report file,
 * upload it, post a notification and start CrashReportActivity with the report's path. The screen
 * must show a report, upload it on send, open an email chooser with a FileProvider attachment, and
 * finish. The bug reporter must write a BUG_REPORT without uploading. setUp points the reporter at
 * the stub and resets FileProvider's static cache, and tearDown closes the stub.
 */
package com.lordavex.drive.diag

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.mainThreadEmptyComposeRule
import com.lordavex.drive.ui.CrashReportActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FeedbackGatewayStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashReporterTest {
    @get:Rule val compose = mainThreadEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A new stub for each test, since JUnit makes a new instance for each test method.
     */
    private val gateway = FeedbackGatewayStub()

    @Before fun setUp() {
        CrashReporter.gatewayUrl = gateway.url
        // FileProvider caches its roots statically; each Robolectric test has another files dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After fun tearDown() = gateway.close()

    private fun finishing(sc: ActivityScenario<CrashReportActivity>): Boolean {
        // isFinishing is read inside onActivity, on the activity's thread, and carried out through
        // the local.
        var f = false
        sc.onActivity { f = it.isFinishing }
        return f
    }

    // Runs the main looper until the condition holds: work that comes back from Dispatchers.IO
    // is posted to it.
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            // Both the main looper and Compose are drained on each pass, so posted results and
            // recompositions land before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    @Test fun uncaughtExceptionWritesScrubbedReportAndPostsSummary() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op default handler stands while install runs and the thread dies; the finally
        // restores the runner's own handler before any assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            // Another test's application may have installed it already: install afresh over the no-op.
            CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
            CrashReporter.install(app)
            // The breadcrumb carries a street address, which must come out redacted.
            CrashReporter.breadcrumb("Nav", "Routing to 12 Elm Street")
            val t = Thread { throw IllegalStateException("boom near lat=36.08512 for jo@mail.example") }
            t.start()
            // The uncaught-exception handler runs on the dying thread, so joining it waits for the
            // report, up to ten seconds.
            t.join(10_000)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        // single() fails unless exactly one report was written.
        val report = File(app.filesDir, "crash_reports").listFiles()!!.single()
        val text = report.readText()
        assertTrue(text.contains("boom near lat=<COORD> for <EMAIL>"))
        assertTrue(text.contains("Routing to <REDACTED>"))
        assertTrue(text.contains("Recipient: ${LogScrubber.SUPPORT_EMAIL}"))
        // The report is both the latest unsent one and marked uploaded.
        assertEquals(report, CrashReporter.latestUnsent(app))
        assertTrue(CrashReporter.isUploaded(app, report))
        val sent = gateway.received.single()
        assertTrue(sent.contains("IllegalStateException: boom near lat=<COORD>"))
        // The raw latitude must be absent from the whole upload, not just masked in one place.
        assertFalse(sent.contains("36.08512"))
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(CrashReportActivity::class.java.name, open.component?.className)
        assertEquals(report.absolutePath, open.getStringExtra("report_path"))
    }

    @Test fun screenShowsReportAndSendUploadsEmailsAndFinishes() {
        // A hand-written report, so the screen is tested without a real crash.
        val report = File(app.filesDir, "crash_reports/amni-crash-1.txt").apply {
            parentFile!!.mkdirs(); writeText("=== REPORT ===\nline from the log")
        }
        val intent = Intent(app, CrashReportActivity::class.java)
            .putExtra("report_path", report.absolutePath).putExtra("is_crash", true)
        ActivityScenario.launch<CrashReportActivity>(intent).use { sc ->
            compose.onNodeWithText("⚠ AMNI-DRIVE CRASH CAPTURED").assertExists()
            compose.onNodeWithText("line from the log", substring = true).assertExists()
            compose.onNodeWithText("REOPEN").assertExists()
            compose.onNodeWithText("✉ SEND TO ${LogScrubber.SUPPORT_EMAIL.uppercase()}").performClick()
            // Waits for the upload, then for the activity to finish.
            idleUntil { gateway.received.isNotEmpty() }
            idleUntil { finishing(sc) }
        }
        assertTrue(gateway.received.single().contains("[AMNI-DRIVE CRASH"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the email intent in EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(LogScrubber.SUPPORT_EMAIL), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is shared through the app's FileProvider, not as a file path.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
    }

    @Test fun bugReportOpensWithoutACrash() {
        CrashReportActivity.openBugReporter(app)
        val intent = shadowOf(app).nextStartedActivity
        ActivityScenario.launch<CrashReportActivity>(intent).use { sc ->
            compose.onNodeWithText("🐞 REPORT BUG · SCRUBBED SESSION LOG").assertExists()
            compose.onNodeWithText("CLOSE").assertExists()
            // The report may be written after launch returns, so the test waits for the file.
            idleUntil { File(app.filesDir, "crash_reports").list()?.isNotEmpty() == true }
            val report = File(app.filesDir, "crash_reports").listFiles()!!.single()
            assertTrue(report.readText().contains("Kind: BUG_REPORT"))
            compose.onNodeWithText("CLOSE").performClick()
            idleUntil { finishing(sc) }
        }
        // Closing without sending leaves nothing unsent and nothing uploaded.
        assertNull(CrashReporter.latestUnsent(app))
        assertTrue(gateway.received.isEmpty())
    }
}
