package com.lordavex.drive.map

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-added places that the map doesn't have. Each one is named, given a
 * category, and put into:
 *   1. a local on-device list (instant, survives offline), and
 *   2. optionally OpenStreetMap itself, as an anonymous **map note**
 *      (api.openstreetmap.org/api/0.6/notes — the public, unauthenticated
 *      OSM Notes API).
 *
 * Search ([search]) queries the local list only.
 *
 * A down network or an OSM rejection never blocks the local entry.
 */
object CustomPlaces {

    /** OSM API server for map notes; tests point it at a local stand-in. */
    var osmApiUrl = "https://api.openstreetmap.org"

    data class Entry(
        val id: String,
        val name: String,
        val category: String,
        val lat: Double,
        val lon: Double,
        val createdAt: Long,
        /** The OSM map-note id, or 0 when no submission succeeded. */
        val osmNoteId: Long = 0L,
    ) {
        fun toPlace(): Place = Place(
            name = name,
            detail = listOf(category, "Added by you")
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            lat = lat,
            lon = lon,
        )
    }

    private val lock = Any()
    private var cache: MutableList<Entry>? = null
    private var appCtx: Context? = null

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    private fun file(ctx: Context) = File(ctx.filesDir, "custom_places.json")

    fun all(ctx: Context? = appCtx): List<Entry> {
        synchronized(lock) {
            // Without init() or a context there is nothing to read. The cache stays unset, so a
            // later call can still load the file.
            ctx ?: return emptyList()
            // A copy is returned so callers cannot change the cache.
            cache?.let { return it.toList() }
            val list = mutableListOf<Entry>()
            val f = file(ctx)
            // Any parse error, such as a missing lat or lon, stops the loop. Entries read before
            // it are kept and cached.
            if (f.exists()) runCatching {
                val arr = JSONArray(f.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(
                        Entry(
                            id = o.optString("id", UUID.randomUUID().toString()),
                            name = o.optString("name"),
                            category = o.optString("category"),
                            lat = o.getDouble("lat"),
                            lon = o.getDouble("lon"),
                            createdAt = o.optLong("createdAt", 0L),
                            osmNoteId = o.optLong("osmNoteId", 0L),
                        )
                    )
                }
            }
            cache = list
            return list.toList()
        }
    }

    /** Case-insensitive name/category contains-search from the local
     *  list only, nearest to [lat]/[lon] first when both are given. */
    fun search(
        query: String,
        lat: Double?,
        lon: Double?,
        ctx: Context? = appCtx,
    ): List<Place> {
        // Locale.US keeps lowercasing independent of the device locale.
        val q = query.trim().lowercase(java.util.Locale.US)
        if (q.isEmpty()) return emptyList()
        return all(ctx)
            .filter {
                it.name.lowercase(java.util.Locale.US).contains(q) ||
                    it.category.lowercase(java.util.Locale.US).contains(q)
            }
            .sortedBy {
                // Without both coordinates every key is 0.0. sortedBy is stable, so the stored
                // newest-first order is kept.
                if (lat != null && lon != null)
                    GeoMath.haversineM(lat, lon, it.lat, it.lon)
                else 0.0
            }
            .map { it.toPlace() }
    }

    /** Add a place locally AND (if [submitToOsm]) as an anonymous OSM
     *  map note. */
    suspend fun add(
        ctx: Context,
        name: String,
        category: String,
        lat: Double,
        lon: Double,
        submitToOsm: Boolean = true,
    ): Entry = withContext(Dispatchers.IO) {
        // Stores the app context so later calls without a context can reach the file.
        init(ctx)
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Place name is required" }
        val cleanCategory = category.trim().ifEmpty { "Place" }

        // The note is sent before the lock is taken, so a slow network (up to 8 s connect plus 8 s
        // read) never blocks readers. The entry is then saved with whatever id came back, or 0.
        val osmNoteId = if (submitToOsm) submitOsmNote(cleanName, cleanCategory, lat, lon) else 0L

        val entry = Entry(
            id = UUID.randomUUID().toString(),
            name = cleanName,
            category = cleanCategory,
            lat = lat,
            lon = lon,
            createdAt = System.currentTimeMillis(),
            osmNoteId = osmNoteId,
        )
        synchronized(lock) {
            // all() takes the same lock again from inside this block. JVM monitors are reentrant,
            // so this does not deadlock.
            val list = all(ctx).toMutableList()
            // Newest entries go first.
            list.add(0, entry)
            cache = list
            save(ctx, list)
        }
        entry
    }

    /** Returns the OSM note id on success, 0 on any failure (network
     *  down, OSM rejected the plain-text note, etc.) — never throws;
     *  the caller keeps the local entry either way. */
    private fun submitOsmNote(name: String, category: String, lat: Double, lon: Double): Long {
        return runCatching {
            val text = "Missing place reported via Amni-Drive: $name ($category)"
            // Locale.US forces a dot as the decimal separator. For example, 52.5 becomes
            // "52.500000".
            val body = "lat=${"%.6f".format(java.util.Locale.US, lat)}" +
                "&lon=${"%.6f".format(java.util.Locale.US, lon)}" +
                "&text=${URLEncoder.encode(text, "UTF-8")}"
            val conn = (URL("$osmApiUrl/api/0.6/notes.json")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "AmniDrive/1.10 (https://app.example)")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // On a non-2xx status, 0 is returned and the body is not read.
                if (conn.responseCode !in 200..299) return@runCatching 0L
                val json = JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                // GeoJSON: {"properties": {"id": <noteId>, ...}}
                json.optJSONObject("properties")?.optLong("id", 0L) ?: 0L
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(0L)
    }

    private fun save(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("category", it.category)
                    .put("lat", it.lat)
                    .put("lon", it.lon)
                    .put("createdAt", it.createdAt)
                    .put("osmNoteId", it.osmNoteId)
            )
        }
        val f = file(ctx)
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(arr.toString())
        // Writing to a temp file first keeps a half-written save from replacing the existing list.
        // If the rename fails, the list is written directly instead.
        if (!tmp.renameTo(f)) { f.writeText(arr.toString()); tmp.delete() }
    }
}
