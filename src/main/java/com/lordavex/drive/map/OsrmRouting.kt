package com.lordavex.drive.map

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Rotas de carro via OSRM público, com cache de corridor indexada pelo tile z15
 * da origem e pelo destino, e pré-aquecimento dos pontos logo à frente da rota.
 */
object OsrmRouting {

    /** Routing server; tests point it at a local stand-in. */
    var baseUrl = "https://router.project-osrm.org"

    private const val MAX_CACHE = 48
    /** Zoom dos tiles da corridor cache */
    private const val TILE_Z = 15
    /** 20 min */
    private const val TTL_MS = 20 * 60 * 1000L
    private data class CachedRoute(val originLat: Double, val originLon: Double,
                                   val route: RouteResult, val storedAt: Long)

    /** (originTileX, originTileY, destHash) → rota com origem dentro do tile */
    private val corridorCache = ConcurrentHashMap<String, CachedRoute>()
    private val warmScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var warmJob: Job? = null

    /** Destination = waypoints sem origem */
    private fun destKey(waypoints: List<RoutePoint>): String =
        waypoints.drop(1).joinToString(";") { "${(it.lat * 1000).toInt()},${(it.lon * 1000).toInt()}" }

    private fun tileKey(lat: Double, lon: Double, dk: String): String {
        val tx = kotlin.math.floor(GeoMath.lonToTileX(lon, TILE_Z)).toInt()
        val ty = kotlin.math.floor(GeoMath.latToTileY(lat, TILE_Z)).toInt()
        return "$tx|$ty|$dk"
    }

    /** Hit da 3x3 vizinhança (corridor compartilhada entre tiles adjacentes) */
    private fun cacheHit(origin: RoutePoint, dk: String): RouteResult? {
        val now = System.currentTimeMillis()
        val cx = kotlin.math.floor(GeoMath.lonToTileX(origin.lon, TILE_Z)).toInt()
        val cy = kotlin.math.floor(GeoMath.latToTileY(origin.lat, TILE_Z)).toInt()
        // melhor hit = origem cacheada mais PRÓXIMA
        var best: CachedRoute? = null
        // A hit needs a cached origin under 250 m away, the nearest one winning; a neighbouring
        // tile alone is not enough.
        var bestD = 250.0  // origem cacheada precisa estar a menos de 250 m
        for (dx in -1..1) for (dy in -1..1) {
            val c = corridorCache["${cx + dx}|${cy + dy}|$dk"] ?: continue
            // Expired entries are skipped here but stay in the map until evicted or overwritten.
            if (now - c.storedAt > TTL_MS) continue
            val d = haversineM(origin, RoutePoint(c.originLat, c.originLon))
            if (d < bestD) { bestD = d; best = c }
        }
        return best?.route
    }

    /** Pré-aquece os tiles à FRENTE da rota REAL */
    private fun warmCorridor(res: RouteResult, targets: List<RoutePoint>, dk: String) {
        val st = res.steps
        if (st.size < 2 || targets.isEmpty()) return
        // ponto 140 m à frente de cada manobra seguinte, até 3 alvos
        val aheads = ArrayList<RoutePoint>()
        var i = 1
        // i runs from 1 to 3, so at most 3 points are warmed, one past each of the next maneuvers.
        val limit = minOf(st.size, 4)
        while (i < limit) {
            val a = st[i - 1]; val b = st[i]
            if (b.type == "arrive") break
            // bearing a→b, avança 140 m nesse rumo
            val dLon = Math.toRadians(b.lon - a.lon)
            val la1 = Math.toRadians(a.lat); val la2 = Math.toRadians(b.lat)
            val y = Math.sin(dLon) * Math.cos(la2)
            val x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLon)
            val bearing = Math.atan2(y, x)
            // 140 m is turned into degrees at 111111 m per degree, about 0.00126°. The longitude
            // step is divided by cos(lat), clamped at 0.2 so the offset stays at most five times
            // the latitude one near the poles.
            val lat = b.lat + Math.cos(bearing) * (140.0 / 111111.0)
            val lon = b.lon + 140.0 / (Math.cos(Math.toRadians(b.lat)).coerceAtLeast(0.2) * 111111.0) *
                Math.sin(bearing)
            aheads.add(RoutePoint(lat, lon)); i += 1
        }
        if (aheads.isEmpty()) return
        // Only the latest route warms its corridor; a new call cancels pending fetches, which the
        // 1.5 s delay leaves time for.
        warmJob?.cancel()
        warmJob = warmScope.launch {
            delay(1500)   // espera antes dos fetches de pré-aquecimento
            for (a in aheads) {
                val key = tileKey(a.lat, a.lon, dk)
                // A tile that still holds a fresh entry is not fetched again.
                if (corridorCache[key]?.let { System.currentTimeMillis() - it.storedAt < TTL_MS } == true) continue
                val r = fetchRoute(listOf(a) + targets) ?: continue
                // When the cache is full, the entry with the oldest storedAt is evicted before
                // inserting.
                if (corridorCache.size >= MAX_CACHE) corridorCache.entries
                    .minByOrNull { it.value.storedAt }?.let { corridorCache.remove(it.key) }
                corridorCache[key] = CachedRoute(a.lat, a.lon, r, System.currentTimeMillis())
            }
        }
    }

    /**
     * Rota de carro via OSRM público, executada em Dispatchers.IO.
     * Hit da corridor cache dispensa a rede; miss faz HTTP e, no
     * sucesso, pré-aquece a corridor à frente.
     */
    suspend fun route(waypoints: List<RoutePoint>): RouteResult? = withContext(Dispatchers.IO) {
        if (waypoints.size < 2) return@withContext null
        val dk = destKey(waypoints)
        // A hit returns a route computed from a nearby cached origin, not from this exact start
        // point.
        cacheHit(waypoints.first(), dk)?.let { return@withContext it }
        val fetched = fetchRoute(waypoints) ?: return@withContext null
        corridorCache[tileKey(waypoints.first().lat, waypoints.first().lon, dk)] =
            CachedRoute(waypoints.first().lat, waypoints.first().lon, fetched, System.currentTimeMillis())
        warmCorridor(fetched, waypoints.drop(1), dk)
        fetched
    }

    /**
     * Any failure, including timeouts, HTTP errors, malformed JSON or a missing route, yields null
     * through runCatching.
     */
    private fun fetchRoute(waypoints: List<RoutePoint>): RouteResult? = runCatching {
        // OSRM expects lon,lat pairs joined by ';'.
        val coords = waypoints.joinToString(";") { "${it.lon},${it.lat}" }
        val url = "$baseUrl/route/v1/driving/$coords" +
            "?geometries=geojson&overview=full&annotations=speed,distance&steps=true"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", "AmniDrive/1.10 (https://drive-app.example)")
            connectTimeout = 12_000
            readTimeout = 12_000
        }
        val body = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.errorStream?.close()
            connection.disconnect()
        }
        val json = JSONObject(body)
        // OSRM reports errors through "code"; anything other than "Ok" counts as no route.
        if (json.optString("code") != "Ok") return@runCatching null
        val route = json.getJSONArray("routes").getJSONObject(0)
        val coordinates = route.getJSONObject("geometry").getJSONArray("coordinates")
        val path = (0 until coordinates.length()).map {
            val p = coordinates.getJSONArray(it)
            RoutePoint(p.getDouble(1), p.getDouble(0))  // geojson = [lon,lat]
        }
        val speeds = ArrayList<Double>()
        val dists = ArrayList<Double>()
        val steps = ArrayList<RouteStep>()
        val legs = route.optJSONArray("legs")
        // Steps and annotations from all legs are appended in order into single lists.
        if (legs != null) for (l in 0 until legs.length()) {
            // maneuvers (turn-by-turn)
            val st = legs.getJSONObject(l).optJSONArray("steps")
            if (st != null) for (s in 0 until st.length()) {
                val step = st.getJSONObject(s)
                val man = step.optJSONObject("maneuver") ?: continue
                val loc = man.optJSONArray("location") ?: continue
                steps.add(RouteStep(
                    man.optString("type"), man.optString("modifier"),
                    step.optString("name"),
                    loc.getDouble(1), loc.getDouble(0),
                    step.optDouble("distance", 0.0)
                ))
            }
            // velocidades/distâncias por segmento (NaN = trecho sem velocidade)
            val annotation = legs.getJSONObject(l).optJSONObject("annotation") ?: continue
            val speedArray = annotation.optJSONArray("speed")
            val distArray = annotation.optJSONArray("distance")
            if (speedArray != null) for (i in 0 until speedArray.length())
                // A missing speed is kept as NaN so expandToGeometry can substitute its fallback.
                speeds.add(speedArray.optDouble(i, Double.NaN))
            if (distArray != null) for (i in 0 until distArray.length())
                dists.add(distArray.optDouble(i, 0.0))
        }
        RouteResult(
            path,
            expandToGeometry(path, speeds, dists),
            route.getDouble("distance"),
            route.getDouble("duration"),
            steps
        )
    }.getOrNull()

    /**
     * Converte as velocidades por segmento da annotation OSRM em uma velocidade
     * por segmento do geometry (path.size - 1 valores). Quando as distâncias da
     * annotation acompanham, cada segmento do geometry recebe a média das
     * velocidades OSRM ponderada pelo comprimento que cobre de cada uma.
     */
    private fun expandToGeometry(
        pts: List<RoutePoint>, segSpeeds: List<Double>, segDists: List<Double>
    ): List<Double> {
        if (pts.size < 2) return emptyList()
        val n = pts.size - 1
        // With no annotation speeds, every segment defaults to 15 m/s.
        if (segSpeeds.isEmpty()) return List(n) { 15.0 }
        // já alinhado 1:1 com o geometry: usa direto (NaN → 10 m/s)
        if (segSpeeds.size == n) return segSpeeds.map { if (it.isNaN()) 10.0 else it }
        // Missing or negative speeds become 5 m/s here, while the 1:1 path above uses 10 m/s and
        // no annotation at all uses 15 m/s.
        val sv = segSpeeds.map { if (it.isNaN() || it < 0.0) 5.0 else it }
        if (segDists.size != sv.size || segDists.sum() <= 1.0)
            // Without matching distances, each geometry segment samples the OSRM speed at the same
            // relative position. Example: n=4 with 2 speeds gives indices 0, 0, 1, 1.
            return (0 until n).map { sv[((it.toDouble() / n) * sv.size).toInt().coerceIn(0, sv.lastIndex)] }
        // PRORRATEIO: percorre os segmentos OSRM pelo comprimento consumido por
        // cada subdivisão do geometry e faz a média ponderada das velocidades.
        val out = ArrayList<Double>(n)
        var bSi = 0
        var bLeft = segDists[0]
        for (i in 0 until n) {
            // Each geometry segment counts as at least 0.5 m, so a zero-length segment still
            // consumes OSRM length and gets a weighted speed. Example: a 30 m segment over 10 m at
            // 20 m/s then 20 m at 10 m/s gives (10*20 + 20*10)/30 ≈ 13.3 m/s.
            val sd = haversineM(pts[i], pts[i + 1]).coerceAtLeast(0.5)
            var acc = sd
            var num = 0.0; var den = 0.0
            while (acc > 0.001 && bSi < sv.size) {
                val take = minOf(acc, bLeft)
                num += take * sv[bSi]; den += take
                acc -= take; bLeft -= take
                if (bLeft <= 0.001) {
                    bSi++
                    if (bSi < sv.size) bLeft = segDists[bSi].coerceAtLeast(0.5)
                }
            }
            // den stays 0 only when the OSRM segments ran out first; that segment then repeats the
            // last OSRM speed.
            out.add(if (den > 0) num / den else sv[bSi.coerceAtMost(sv.lastIndex)])
        }
        return out
    }

    private fun haversineM(a: RoutePoint, b: RoutePoint): Double {
        // Mean Earth radius in metres.
        val R = 6371000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val s = Math.sin(dLat / 2).pow(2) +
            Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) *
            Math.sin(dLon / 2).pow(2)
        return R * 2 * atan2(sqrt(s), sqrt(1 - s))
    }
}
