package com.lordavex.drive.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Map tile cache with two tiers:
//   1) an in-memory LRU;
//   2) a DISK cache in the app cache dir so fetched tiles survive launches.
// Sources: CARTO dark/light + ESRI satellite.
class TileStore(context: Context) {
    companion object {
        /** Tile servers; tests point them at a local stand-in. */
        var cartoUrl = "https://basemaps.cartocdn.com"
        var arcgisUrl = "https://server.arcgisonline.com"
    }

    /**
     * Default sizeOf counts entries, so this holds 48 bitmaps whatever their byte size.
     */
    private val mem = LruCache<String, Bitmap>(48)
    private val dir = File(context.cacheDir, "tiles").apply { mkdirs() }

    // Warm the tiles around (lat, lon) at zoom 11–16; tiles already cached are not downloaded again.
    // Runs on the IO dispatcher; reports (done,total).
    suspend fun prefetch(basemap: Int, lat: Double, lon: Double, onProgress: (Int, Int) -> Unit) =
        withContext(Dispatchers.IO) {
            // A radius r covers (2r+1)² tiles: 9+25+49+81+121+121 = 406 tiles per call.
            val bands = listOf(11 to 1, 12 to 2, 13 to 3, 14 to 4, 15 to 5, 16 to 5) // (zoom, ±tiles)
            val all = mutableListOf<Triple<Int, Int, Int>>()
            for ((z, r) in bands) {
                val cx = GeoMath.lonToTileX(lon, z).toInt(); val cy = GeoMath.latToTileY(lat, z).toInt()
                for (x in (cx - r)..(cx + r)) for (y in (cy - r)..(cy + r)) all.add(Triple(z, x, y))
            }
            var done = 0
            for ((z, x, y) in all) {
                tile(basemap, z, x, y)   // populates mem + disk
                done++; onProgress(done, all.size)
            }
        }

    // Fetch a tile: memory first, then disk, then network (PNG, cached on first sight).
    suspend fun tile(basemap: Int, z: Int, x: Int, y: Int): Bitmap? = withContext(Dispatchers.IO) {
        // Basemap is part of the key, so sources never share memory or disk entries.
        val key = "${basemap}_${z}_${x}_${y}"
        mem.get(key)?.let { return@withContext it }
        val file = File(dir, "$key.png")
        if (file.exists()) {
            // A file that fails to decode falls through to the network and is rewritten.
            runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()?.let {
                mem.put(key, it); return@withContext it
            }
        }
        val url =
            when (basemap) {
                1 -> "$cartoUrl/light_all/$z/$x/$y@2x.png"
                // This source orders y before x in its path.
                2 -> "$arcgisUrl/ArcGIS/rest/services/World_Imagery/MapServer/tile/$z/$y/$x"
                else -> "$cartoUrl/dark_all/$z/$x/$y@2x.png"
            }
        val bmp = runCatching {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "AmniDrive/0.6 (driver@mail.example)")
                connectTimeout = 8000; readTimeout = 8000
            }
            // HTTP errors, timeouts and undecodable bodies all yield null; nothing is cached then.
            c.inputStream.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
        if (bmp != null) {
            mem.put(key, bmp)
            // A failed disk write is ignored; the tile stays in memory.
            runCatching { FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 90, it) } }
        }
        bmp
    }
}
