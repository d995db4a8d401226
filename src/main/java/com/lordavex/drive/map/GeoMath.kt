/*
 * Converts between longitude/latitude in degrees and fractional Web Mercator tile coordinates at
 * zoom z, and measures great-circle distance in metres. The tile functions are standalone formulas
 * in inverse pairs, and the integer part of a tile value is the tile index.
 */
package com.lordavex.drive.map

import com.lordavex.drive.helium.HeliumCore
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Geo math: slippy-map tile projection + great-circle distance.
 * Native HeliumCore acceleration with pure-Java fallback.
 */
object GeoMath {
    /**
     * Example: lon 0 at z 1 gives 180 / 360 * 2 = 1.0, the left edge of tile 1.
     */
    fun lonToTileX(lon: Double, z: Int) = (lon + 180.0) / 360.0 * 2.0.pow(z)

    fun latToTileY(lat: Double, z: Int): Double {
        val r = lat * PI / 180.0
        return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * 2.0.pow(z)
    }

    fun tileXToLon(x: Double, z: Int) = x / 2.0.pow(z) * 360.0 - 180.0

    fun tileYToLat(y: Double, z: Int): Double {
        // y = 0 gives n = PI and about 85.05°, the top edge of the map; y = 2^z gives the same
        // value negated.
        val n = (1.0 - y * 2.0 / 2.0.pow(z)) * PI
        return atan(sinh(n)) * 180.0 / PI
    }

    /** Great-circle distance in metres — native HeliumCore when available */
    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        HeliumCore.haversineMeters(lat1, lon1, lat2, lon2)?.let { return it }

        // Pure-Java haversine (Earth radius ≈ 6371 km = 6371000 m)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2).let { it * it }
        // coerceAtLeast stops rounding from making 1 - a slightly negative, which would turn sqrt
        // into NaN.
        return 6_371_000.0 * 2.0 * atan2(sqrt(a), sqrt((1.0 - a).coerceAtLeast(0.0)))
    }
}
