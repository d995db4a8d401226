/*
 * Finds places for free text by merging local CustomPlaces hits with online results. search runs
 * on the IO dispatcher and first asks Photon, with an optional position bias. Only when Photon
 * yields fewer than three places are Nominatim and Wikipedia queried concurrently. Every online
 * query goes through the blocking get and maps JSON into Place. The merged list puts local results
 * first, then Photon, then backup, drops near-duplicate positions and keeps at most twelve.
 */
package com.lordavex.drive.map

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Online place search without an API key.
 *
 * Local custom places first, then Photon (Komoot) with proximity bias.
 * When Photon gives fewer than three hits, Nominatim and Wikipedia are
 * queried in parallel as backup.
 */
object Geocoder {

    /** Search servers; tests point them at a local stand-in. */
    var photonUrl = "https://photon.komoot.io"
    var nominatimUrl = "https://nominatim.openstreetmap.org"
    var wikipediaUrl = "https://en.wikipedia.org"

    /**
     * Deduplication rounds lat and lon times 2000, a 0.0005° grid, and the first entry wins. For
     * example, 52.50010 and 52.50020 become 1050.2 and 1050.4, both round to 1050, and collapse
     * into one place.
     */
    suspend fun search(query: String, lat: Double?, lon: Double?): List<Place> =
        withContext(Dispatchers.IO) {
            val local = CustomPlaces.search(query, lat, lon)
            // Any Photon failure, such as a network or JSON error, becomes an empty list, which
            // also triggers the backup queries.
            val online = try {
                photon(query, lat, lon)
            } catch (_: Throwable) {
                emptyList()
            }
            // runCatching turns each backup failure into an empty list, so one failing server does
            // not lose the other's results. coroutineScope returns only after both have finished.
            val backup = if (online.size >= 3) emptyList() else coroutineScope {
                listOf(
                    async { runCatching { nominatim(query) }.getOrDefault(emptyList()) },
                    async { runCatching { wikiSearch(query, lat, lon) }.getOrDefault(emptyList()) },
                ).awaitAll().flatten()
            }
            (local.take(4) + online + backup)
                .distinctBy { "${(it.lat * 2000).roundToInt()}|${(it.lon * 2000).roundToInt()}" }
                .take(12)
        }

    /**
     * Blocking GET with 8 s connect and read timeouts. An error status makes inputStream throw,
     * and callers catch that.
     */
    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", "MapClient/1.10 (https://mapclient.example)")
        c.connectTimeout = 8000
        c.readTimeout = 8000
        return c.inputStream.use { it.bufferedReader().readText() }
    }

    // Photon returns GeoJSON; feature props carry the human-readable parts.
    internal fun photon(query: String, nearLat: Double?, nearLon: Double?): List<Place> {
        // The bias is sent only when both coordinates are present.
        val bias = if (nearLat != null && nearLon != null) "&lat=$nearLat&lon=$nearLon" else ""
        val url = "$photonUrl/api/?q=" +
            java.net.URLEncoder.encode(query, "UTF-8") + "&limit=6" + bias
        val arr = JSONObject(get(url)).getJSONArray("features")
        return (0 until arr.length()).map { i ->
            val f = arr.getJSONObject(i)
            val p = f.getJSONObject("properties")
            val coords = f.getJSONObject("geometry").getJSONArray("coordinates") // [lon,lat]
            val housenumber = p.optString("housenumber").trim()
            val street = p.optString("street").trim()
            val line1 = listOf(housenumber, street).filter { it.isNotEmpty() }
                .joinToString(" ")
            val rawName = p.optString("name").trim()
            // The OSM "name" is usually the business, but when it is only
            // digits or just repeats the housenumber, prefer the address line.
            val name = when {
                // Example: name "12", housenumber "12", street "Main St" gives "12 Main St". Name
                // "Cafe Rosa" with the same address is kept as the name.
                rawName.isEmpty() -> line1
                line1.isEmpty() -> rawName
                rawName != housenumber &&
                    rawName.any { !it.isDigit() } -> rawName
                else -> line1
            }
            // A feature with no name, street or housenumber becomes null and is removed by
            // filterNotNull.
            if (name.isEmpty()) return@map null
            // Parts equal to the chosen name are dropped so it is not repeated, for example when a
            // city feature is named after its city.
            val addr = listOf(line1, p.optString("city"), p.optString("state"))
                .filter { it.isNotEmpty() && it != name }.joinToString(", ")
            // GeoJSON stores longitude at index 0, and Place takes latitude first.
            Place(name, addr, coords.getDouble(1), coords.getDouble(0))
        }.filterNotNull()
    }

    // Nominatim: first display_name part is the name, the next three form the address.
    internal fun nominatim(query: String): List<Place> {
        val url = "$nominatimUrl/search?q=" +
            java.net.URLEncoder.encode(query, "UTF-8") + "&format=json&limit=6"
        val arr = JSONArray(get(url))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Example: "A, B, C, D, E" gives name "A" and address "B, C, D".
            val parts = o.getString("display_name").split(", ")
            Place(parts.firstOrNull() ?: "?", parts.drop(1).take(3).joinToString(", "),
                o.getString("lat").toDouble(), o.getString("lon").toDouble())
        }
    }

    internal fun wikiSearch(query: String, nearLat: Double?, nearLon: Double?): List<Place> {
        val url = "$wikipediaUrl/w/api.php?action=query&generator=search&gsrsearch=" +
            java.net.URLEncoder.encode(query, "UTF-8") +
            "&gsrlimit=5&prop=coordinates&format=json"
        // No matches means no query or pages object, which gives an empty list.
        val pages = JSONObject(get(url)).optJSONObject("query")?.optJSONObject("pages")
            ?: return emptyList()

        val places = mutableListOf<Place>()
        val keys = pages.keys()
        while (keys.hasNext()) {
            val page = pages.getJSONObject(keys.next())
            // Pages without coordinates, or whose lat or lon is missing or not numeric, are
            // skipped.
            val coord = page.optJSONArray("coordinates")?.optJSONObject(0) ?: continue
            val lat = coord.optDouble("lat", Double.NaN)
            val lon = coord.optDouble("lon", Double.NaN)
            if (lat.isNaN() || lon.isNaN()) continue
            // Skip pages farther than 250 km from the bias point
            if (nearLat != null && nearLon != null) {
                val dist = com.lordavex.drive.map.GeoMath.haversineM(nearLat, nearLon, lat, lon)
                if (dist > 250_000.0) continue
            }
            places.add(Place(
                page.optString("title"),
                "Wikipedia",
                lat,
                lon,
            ))
        }
        return places
    }
}
