// Stand-in for the place-search servers Geocoder calls, each through its own setting: Photon (photon.komoot.io,
// GET /api/?q=&limit=&lat=&lon= → GeoJSON features), Nominatim (nominatim.openstreetmap.org, GET /search?q=
// &format=json&limit= → display_name, lat and lon as strings) and Wikipedia (en.wikipedia.org, GET /w/api.php
// ?action=query&generator=search&gsrsearch=&gsrlimit=&prop=coordinates&format=json → query.pages). Each holds its
// own places and answers those whose name or street contains the query, nearest to the given point first.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.hypot

data class StubPlace(
    val name: String, val lat: Double, val lon: Double,
    val housenumber: String = "", val street: String = "", val city: String = "", val state: String = "",
)

class PlaceSearchStub(
    private val photon: List<StubPlace> = emptyList(),
    private val nominatim: List<StubPlace> = emptyList(),
    private val wikipedia: List<StubPlace> = emptyList(),
) : MapStubServer() {
    /** When set, Photon answers 503 as an overloaded server does. */
    @Volatile var photonDown = false

    init {
        serve("/api/") { ex -> photon(ex) }
        serve("/search") { ex -> nominatim(ex) }
        serve("/w/api.php") { ex -> wikipedia(ex) }
        start()
    }

    private fun match(list: List<StubPlace>, q: Map<String, String>, key: String, limitKey: String): List<StubPlace>? {
        val text = q[key]?.trim()?.lowercase() ?: return null
        val lat = q["lat"]?.toDoubleOrNull(); val lon = q["lon"]?.toDoubleOrNull()
        // A place matches when its name or street contains the query text, ignoring case, and
        // matches are ranked only by planar distance to lat/lon when both are given; the real
        // Photon, Nominatim and Wikipedia searches rank by text relevance, and Nominatim does not
        // read lat/lon.
        return list.filter { it.name.lowercase().contains(text) || it.street.lowercase().contains(text) }
            .sortedBy { if (lat == null || lon == null) 0.0 else hypot(it.lat - lat, (it.lon - lon) * cos(Math.toRadians(lat))) }
            .take(q[limitKey]?.toIntOrNull() ?: 10)
    }

    private fun photon(ex: HttpExchange) {
        if (photonDown) return send(ex, 503, "text/plain", "overloaded".toByteArray())
        val hits = match(photon, params(ex.requestURI.rawQuery), "q", "limit")
            ?: return sendJson(ex, 400, JSONObject().put("message", "missing search term 'q'"))
        val features = JSONArray(hits.map { p ->
            val props = JSONObject().put("name", p.name)
            listOf("housenumber" to p.housenumber, "street" to p.street, "city" to p.city, "state" to p.state)
                .filter { it.second.isNotEmpty() }.forEach { props.put(it.first, it.second) }
            JSONObject().put("type", "Feature").put("properties", props)
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(p.lon).put(p.lat)))
        })
        sendJson(ex, 200, JSONObject().put("type", "FeatureCollection").put("features", features))
    }

    private fun nominatim(ex: HttpExchange) {
        val hits = match(nominatim, params(ex.requestURI.rawQuery), "q", "limit")
            ?: return sendJson(ex, 400, JSONObject().put("error", "Nothing to search for"))
        sendJson(ex, 200, JSONArray(hits.map { p ->
            val display = listOf(p.name, "${p.housenumber} ${p.street}".trim(), p.city, p.state).filter { it.isNotEmpty() }
            JSONObject().put("display_name", display.joinToString(", ")).put("lat", p.lat.toString()).put("lon", p.lon.toString())
        }))
    }

    private fun wikipedia(ex: HttpExchange) {
        val hits = match(wikipedia, params(ex.requestURI.rawQuery), "gsrsearch", "gsrlimit")
            ?: return sendJson(ex, 200, JSONObject().put("error", JSONObject().put("code", "badvalue")))
        if (hits.isEmpty()) return sendJson(ex, 200, JSONObject().put("batchcomplete", ""))
        val pages = JSONObject()
        hits.forEachIndexed { i, p ->
            pages.put("${1000 + i}", JSONObject().put("pageid", 1000 + i).put("title", p.name).put("coordinates",
                JSONArray().put(JSONObject().put("lat", p.lat).put("lon", p.lon).put("primary", ""))))
        }
        sendJson(ex, 200, JSONObject().put("query", JSONObject().put("pages", pages)))
    }
}
