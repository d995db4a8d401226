// Stand-in for the OSRM routing server (router.project-osrm.org), used through OsrmRouting.baseUrl.
// GET /route/v1/driving/lon,lat;lon,lat;... answers in OSRM's shape (code, routes[0].geometry.coordinates,
// distance, duration, legs[].steps[] and legs[].annotation), computed from the given points: each leg runs
// along the meridian of its start to the latitude of its end, turns, and runs along that parallel to the end.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class OsrmStub(private val speedMps: Double = 12.5) : MapStubServer() {
    init { serve("/route/v1/driving/") { ex -> answer(ex) }; start() }

    private fun answer(ex: com.sun.net.httpserver.HttpExchange) {
        // The query string is ignored, so steps, annotations and a GeoJSON LineString always come
        // back, with no waypoints array; OSRM gives steps only for steps=true, annotations only
        // for annotations=true, an encoded polyline unless geometries=geojson, and a waypoints
        // list with every route.
        val coords = ex.requestURI.path.removePrefix("/route/v1/driving/").split(';').map { pair ->
            pair.split(',').mapNotNull { it.toDoubleOrNull() }
        }
        if (coords.size < 2 || coords.any { it.size != 2 })
            return sendJson(ex, 400, JSONObject().put("code", "InvalidUrl").put("message", "Query string malformed"))
        if (coords.any { it[0] !in -180.0..180.0 || it[1] !in -90.0..90.0 })
            return sendJson(ex, 400, JSONObject().put("code", "InvalidValue").put("message", "Invalid coordinate value"))
        val pts = coords.map { it[1] to it[0] } // (lat, lon)
        val geometry = JSONArray().put(JSONArray().put(pts[0].second).put(pts[0].first))
        val legs = JSONArray()
        var total = 0.0
        for (l in 0 until pts.size - 1) {
            val a = pts[l]; val b = pts[l + 1]; val corner = b.first to a.second
            val d1 = dist(a, corner); val d2 = dist(corner, b)
            val north = b.first >= a.first; val east = b.second >= a.second
            val ns = if (north) "North Street" else "South Street"
            val ew = if (east) "East Street" else "West Street"
            val steps = JSONArray()
                .put(step("depart", "", ns, a, d1))
                .put(step("turn", if (north == east) "right" else "left", ew, corner, d2))
                .put(step("arrive", "", ew, b, 0.0))
            geometry.put(JSONArray().put(corner.second).put(corner.first)).put(JSONArray().put(b.second).put(b.first))
            val segs = listOf(d1, d2)
            legs.put(JSONObject().put("distance", d1 + d2).put("duration", (d1 + d2) / speedMps).put("steps", steps)
                .put("annotation", JSONObject().put("distance", JSONArray(segs)).put("speed", JSONArray(segs.map { speedMps }))))
            total += d1 + d2
        }
        val route = JSONObject().put("geometry", JSONObject().put("type", "LineString").put("coordinates", geometry))
            .put("legs", legs).put("distance", total).put("duration", total / speedMps)
        sendJson(ex, 200, JSONObject().put("code", "Ok").put("routes", JSONArray().put(route)))
    }

    private fun step(type: String, modifier: String, name: String, at: Pair<Double, Double>, d: Double): JSONObject {
        val man = JSONObject().put("type", type).put("location", JSONArray().put(at.second).put(at.first))
        if (modifier.isNotEmpty()) man.put("modifier", modifier)
        return JSONObject().put("maneuver", man).put("name", name).put("distance", d).put("duration", d / speedMps)
    }

    private fun dist(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first); val dLon = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2) * sin(dLon / 2)
        return 6_371_000.0 * 2 * atan2(sqrt(h), sqrt(1 - h))
    }
}
