/*
 * Loads ReportStore from reports.json in the app's files directory. Reports that are too old are
 * dropped on load, a new report is added, and the file is rewritten in the background. Because
 * loading and saving both happen asynchronously, the test waits on the state flow and polls the
 * file.
 */
package com.lordavex.drive.map

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The stored keys: t for type, e for the symbol, la and lo for position, and at for the report
     * time in milliseconds.
     */
    private fun entry(type: String, agoMs: Long) = JSONObject().put("t", type).put("e", "!").put("la", 1.0)
        .put("lo", 2.0).put("at", System.currentTimeMillis() - agoMs)

    @Test fun anOldReportIsDroppedAndANewOneStored() {
        val file = File(ctx.filesDir, "reports.json")
        // The police report is 3 h old and the crash 10 min old, so only the crash survives the
        // load.
        file.writeText(JSONArray().put(entry("police", 3 * 3_600_000L)).put(entry("crash", 600_000L)).toString())
        val store = ReportStore(ctx)
        // Loading is asynchronous, so the test waits up to 15 s for the first non-empty list.
        runBlocking { withTimeout(15_000) { store.reports.first { it.isNotEmpty() } } }
        assertEquals(listOf("crash"), store.reports.value.map { it.type })
        store.add("hazard", "⚠", 51.5, -0.12)
        assertEquals(listOf("crash", "hazard"), store.reports.value.map { it.type })
        // The new report shows in the flow at once, but the file is written later, so it is polled
        // every 20 ms.
        runBlocking { withTimeout(15_000) { while (!file.readText().contains("hazard")) kotlinx.coroutines.delay(20) } }
        assertEquals(2, JSONArray(file.readText()).length())
        // An unreadable file gives an empty list.
        file.writeText("{not json")
        // The 200 ms pause gives the new store time to try the broken file before its value is
        // read.
        assertEquals(emptyList<Report>(), runBlocking { ReportStore(ctx).let { kotlinx.coroutines.delay(200); it.reports.value } })
    }
}
