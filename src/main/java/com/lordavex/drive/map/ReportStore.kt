/*
 * Holds recent traffic reports in a StateFlow backed by a JSON file in app storage. At
 * construction a background coroutine reads the file, drops stale entries and puts them ahead of
 * any reports added meanwhile. Each add appends, prunes by age, publishes, then rewrites the whole
 * file once loading is done, one write at a time under the mutex.
 */
package com.lordavex.drive.map

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class ReportStore(context: Context) {
    private val file = File(context.filesDir, "reports.json")
    private val scope = CoroutineScope(Dispatchers.IO)
    private val writeLock = Mutex()

    private val _reports = MutableStateFlow<List<Report>>(emptyList())
    val reports: StateFlow<List<Report>> = _reports

    // Reports added before the stored ones are read stay in the list, and no write starts before then.
    private val loading = scope.launch { val loaded = load(); _reports.update { loaded + it } }

    fun add(type: String, emoji: String, lat: Double, lon: Double) {
        val now = System.currentTimeMillis()
        val next = (_reports.value + Report(type, emoji, lat, lon, now))
            .filter { now - it.at < 7_200_000L }   // behold kun alarmer yngre end 2 timer
        _reports.value = next
        // Serializes the list as it stands when the write runs, so a later add's newer list may be
        // saved here; write errors are discarded.
        scope.launch { loading.join(); writeLock.withLock { runCatching { file.writeText(JSONArray(_reports.value.map { r ->
            JSONObject().put("t", r.type).put("e", r.emoji).put("la", r.lat)
                .put("lo", r.lon).put("at", r.at)
        }).toString()) } } }
    }

    /**
     * A missing file or malformed JSON yields an empty list.
     */
    private fun load(): List<Report> = runCatching {
        val now = System.currentTimeMillis()
        val a = JSONArray(file.readText())
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            Report(it.getString("t"), it.getString("e"), it.getDouble("la"),
                it.getDouble("lo"), it.getLong("at"))
        }.filter { now - it.at < 7_200_000L }
    }.getOrDefault(emptyList())
}
