/*
 * Fetches current conditions for a coordinate over HTTP and parses the JSON reply into a
 * WeatherNow, returning null when any step fails.
 */
package com.lordavex.drive.weather

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.text.Charsets

import org.json.JSONObject

object WeatherService {
  /** Weather server; tests point it at a stand-in on this machine. */
  var baseUrl = "https://api.open-meteo.com"

  /**
   * Runs on Dispatchers.IO because the connection and read block, so callers must be inside a
   * coroutine.
   */
  suspend fun fetch(lat: Double, lon: Double): WeatherNow? = withContext(Dispatchers.IO) {
    try {
      val url = "$baseUrl/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weather_code,wind_speed_10m,relative_humidity_2m&temperature_unit=fahrenheit&wind_speed_unit=mph"
      val text = (URL(url).openConnection() as HttpURLConnection).run {
        // Connecting and reading each give up after 8000 ms; the timeout throws, and the catch
        // turns that into null.
        connectTimeout = 8000; readTimeout = 8000
        inputStream.use { it.bufferedReader(Charsets.UTF_8).readText() }
      }
      val c = JSONObject(text).getJSONObject("current")
      // Temperature and wind arrive as decimals and toInt truncates toward zero, so 72.9 becomes
      // 72 and -3.7 becomes -3.
      WeatherNow(
        tempF = c.getDouble("temperature_2m").toInt(),
        code = c.getInt("weather_code"),
        windMph = c.getDouble("wind_speed_10m").toInt(),
        humidity = c.getInt("relative_humidity_2m")
      )
    } catch (e: Throwable) { null }
  }
}
