package com.lordavex.drive.map

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

// Pure turn-by-turn logic, no Android dependencies.
object TurnGuidance {
  const val ADVANCE_M = 40.0 // a step counts as passed once you're this close to it
  const val OFF_ROUTE_M = 60.0 // this far off the polyline = off-route
  const val OFF_ROUTE_SAMPLES = 3 // ...for this many consecutive samples
  const val REROUTE_COOLDOWN_MS = 15_000L // min gap between automatic re-routes

  data class Cue(
    val idx: Int,
    val step: RouteStep,
    val distM: Double,
    val text: String,
    val arrow: String,
    val spoken: String,
  )

  // Direction arrow for a maneuver type and modifier.
  fun arrowFor(type: String, modifier: String): String = when {
    type == "arrive" -> "\u2691" // flag
    type == "roundabout" || type == "rotary" || type == "roundabout turn" -> "\u21BB"
    type == "merge" -> if (modifier.contains("left")) "\u21B0" else "\u21B1"
    type == "off ramp" || type == "on ramp" -> if (modifier.contains("left")) "\u2196" else "\u2197"
    modifier.contains("uturn") -> "\u2938"
    modifier == "sharp left" -> "\u21B0"
    modifier == "sharp right" -> "\u21B1"
    modifier == "slight left" -> "\u2196"
    modifier == "slight right" -> "\u2197"
    modifier == "left" -> "\u2190"
    modifier == "right" -> "\u2192"
    else -> "\u2191" // straight / default
  }

  // Human turn phrase (instruction + road).
  fun phrase(type: String, modifier: String, name: String): String {
    val onto = if (name.isBlank()) "" else " onto $name"
    return when (type) {
      "depart" -> "Head ${modifier.ifBlank { "out" }}$onto"
      "arrive" -> "You have arrived"
      "merge" -> "Merge ${modifier.ifBlank { "ahead" }}$onto"
      "on ramp" -> "Take the ramp ${modifier.ifBlank { "ahead" }}$onto"
      "off ramp" -> "Take the ramp ${modifier.ifBlank { "ahead" }}$onto"
      "fork" -> "Keep ${modifier.ifBlank { "ahead" }} at the fork$onto"
      "end of road" -> "Turn ${modifier.ifBlank { "ahead" }}$onto"
      "continue" -> (if (modifier.isBlank() || modifier == "straight") "Continue straight" else if (modifier.contains("uturn")) "Make a U-turn" else "Turn $modifier") + onto
      "roundabout" -> "Take the roundabout$onto"
      "rotary" -> "Take the roundabout$onto"
      "roundabout turn" -> "Take the roundabout$onto"
      "new name" -> "Continue$onto"
      else ->
        if (modifier.contains("uturn")) "Make a U-turn"
        else if (modifier.isBlank()) "Continue$onto"
        else "Turn $modifier$onto"
    }
  }

  // Drive-mode distance: feet under 900 ft, miles after.
  fun distText(m: Double): String {
    val ft = m * 3.28084
    // Rounds to the nearest 50 ft with a floor of 50. For example, 100 m is 328 ft, which shows as
    // "350 ft". The 900 ft switch is about 274 m.
    return if (ft < 900) "${((ft / 50).roundToInt() * 50).coerceAtLeast(50)} ft"
    else "%.1f mi".format(m / 1609.34)
  }

  // Plain distance for speech (no symbols a TTS engine would mangle).
  fun distSpoken(m: Double): String {
    val ft = m * 3.28084
    return when {
      ft < 900 -> "In ${((ft / 50).roundToInt() * 50).coerceAtLeast(50)} feet"
      ft < 2100 -> "In a quarter mile"
      m < 3300 -> "In one mile"
      else -> "In %.0f miles".format(m / 1609.34)
    }
  }

  // The turn that matters next given our fix: advance past steps we've reached, show distance to
  // the next turn, and roll forward when the following turn is closer (we passed this one).
  fun cue(route: RouteResult, lat: Double, lon: Double, fromIdx: Int): Cue? {
    val steps = route.steps
    if (steps.isEmpty()) return null
    // A stale or negative fromIdx, for example one left over from a longer route, is clamped
    // instead of throwing.
    var i = fromIdx.coerceIn(0, steps.lastIndex)
    // Depart steps and steps already within ADVANCE_M are skipped, but the loop stops at
    // lastIndex, so the final step is always the one left rather than running past the end.
    while (i < steps.lastIndex && (steps[i].type == "depart" || haversineM(lat, lon, steps[i].lat, steps[i].lon) < ADVANCE_M)) i++
    val c = steps[i]
    val distM = haversineM(lat, lon, c.lat, c.lon)
    if (i < steps.lastIndex) {
      val n = steps[i + 1]
      // The 15 m margin keeps the cue from flipping between two nearly equidistant steps. Each
      // recursive call starts one step later, so it ends by lastIndex at the latest.
      if (haversineM(lat, lon, n.lat, n.lon) + 15 < distM) return cue(route, lat, lon, i + 1)
    }
    val text = phrase(c.type, c.modifier, c.name)
    // Locale.ROOT keeps lowercasing the same on every device locale. The road name in the spoken
    // line is lowercased too.
    return Cue(i, c, distM, "${distText(distM)} \u00B7 $text", arrowFor(c.type, c.modifier), "${distSpoken(distM)}, ${text.lowercase(Locale.ROOT)}")
  }

  // Great-circle distance in meters.
  fun haversineM(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(bLat - aLat)
    val dLon = Math.toRadians(bLon - aLon)
    val x = sin(dLat / 2).let { it * it } +
      cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2).let { it * it }
    return 2 * r * atan2(sqrt(x), sqrt(1 - x))
  }

  // Perpendicular distance (meters) from a point to the nearest segment of the route polyline,
  // computed in a local equirectangular projection around the point. Good at driving scales.
  fun distToRouteM(points: List<RoutePoint>, lat: Double, lon: Double): Double {
    // With no points the distance is MAX_VALUE, which is always beyond OFF_ROUTE_M.
    if (points.isEmpty()) return Double.MAX_VALUE
    val mPerDegLat = 111_320.0
    // A degree of longitude shrinks with cos(lat). At 60° it is about 55,660 m.
    val mPerDegLon = 111_320.0 * cos(Math.toRadians(lat))
    if (points.size == 1) return haversineM(lat, lon, points[0].lat, points[0].lon)
    var best = Double.MAX_VALUE
    for (i in 0 until points.size - 1) {
      val ax = (points[i].lon - lon) * mPerDegLon
      val ay = (points[i].lat - lat) * mPerDegLat
      val bx = (points[i + 1].lon - lon) * mPerDegLon
      val by = (points[i + 1].lat - lat) * mPerDegLat
      val dx = bx - ax
      val dy = by - ay
      val len2 = dx * dx + dy * dy
      // A zero-length segment, such as a repeated point, is measured to its endpoint so there is
      // no division by a near-zero length.
      val d = if (len2 < 1e-9) sqrt(ax * ax + ay * ay) else {
        var t = -(ax * dx + ay * dy) / len2
        // Clamping t to [0,1] measures to the nearest endpoint when the foot of the perpendicular
        // falls outside the segment.
        if (t < 0.0) t = 0.0 else if (t > 1.0) t = 1.0
        val px = ax + t * dx
        val py = ay + t * dy
        sqrt(px * px + py * py)
      }
      if (d < best) best = d
    }
    return best
  }

  // Approach warning stage as you close on a turn: 0 = far, 1 = soon, 2 = now.
  fun stageFor(distM: Double): Int = if (distM < 70) 2 else if (distM < 320) 1 else 0
}
