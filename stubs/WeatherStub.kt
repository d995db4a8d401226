// Stand-in for the Open-Meteo forecast server (api.open-meteo.com) that weather/WeatherService calls.
// Serves GET /v1/forecast on 127.0.0.1 and computes "current" from the request's latitude and
// longitude (and its temperature/wind units), in the JSON shape WeatherService reads.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

class WeatherStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Queries received, in order. */
    val requests = mutableListOf<String>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/forecast") { ex ->
            val query = ex.requestURI.rawQuery ?: ""
            synchronized(requests) { requests += query }
            val q = query.split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2); k to URLDecoder.decode(v, "UTF-8")
            }
            val lat = q["latitude"]?.toDoubleOrNull()
            val lon = q["longitude"]?.toDoubleOrNull()
            val (code, body) = if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180) {
                400 to """{"error":true,"reason":"Invalid latitude or longitude"}"""
            } else 200 to answer(lat, lon, q["temperature_unit"], q["wind_speed_unit"])
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(lat: Double, lon: Double, tempUnit: String?, windUnit: String?): String {
        // Warm at the equator, cold at the poles; wind and humidity vary with longitude.
        val tempC = 30.0 * cos(Math.toRadians(lat)) - 5.0
        val windKmh = 5.0 + abs(lon) / 10.0
        val humidity = (40 + abs(lat + lon).toInt() % 60)
        val wmo = listOf(0, 1, 2, 3, 45, 61, 71, 95)[(abs(lon).toInt() / 23).coerceIn(0, 7)]
        val temp = if (tempUnit == "fahrenheit") tempC * 9 / 5 + 32 else tempC
        val wind = if (windUnit == "mph") windKmh / 1.609344 else windKmh
        fun r(v: Double) = (v * 10).roundToInt() / 10.0
        return """{"latitude":$lat,"longitude":$lon,"current_units":{"temperature_2m":"${if (tempUnit == "fahrenheit") "°F" else "°C"}"},""" +
            """"current":{"time":"2026-12-16T12:00","interval":900,"temperature_2m":${r(temp)},"weather_code":$wmo,""" +
            """"wind_speed_10m":${r(wind)},"relative_humidity_2m":$humidity}}"""
    }

    override fun close() = server.stop(0)
}
