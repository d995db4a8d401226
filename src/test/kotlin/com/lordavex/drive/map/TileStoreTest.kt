/*
 * Checks that TileStore fetches map tiles from the TileStub server and writes them to disk, so a
 * new TileStore instance can serve them again after the server has closed. The URL fields on
 * TileStore are shared, so each instance built in a test talks to the same server. Prefetch is
 * checked for its progress reports and request count. A tile the server refuses is checked to
 * leave no file behind.
 */
package com.lordavex.drive.map

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.TileStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TileStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both tile URLs are pointed at the server while the test class is being constructed, which is
     * before any TileStore is built, so no fetch in these tests reaches a real host.
     */
    private val server = TileStub().also { TileStore.cartoUrl = it.url; TileStore.arcgisUrl = it.url }

    @After fun close() = server.close()

    @Test fun aFetchedTileIsCachedAndServedOffline() {
        val bmp = runBlocking { TileStore(ctx).tile(0, 12, 2200, 1343) }!!
        assertEquals(512, bmp.width)
        assertNotNull(runBlocking { TileStore(ctx).tile(0, 12, 2200, 1343) })   // memory miss, disk hit
        // The count stays at one after two calls, so the second instance was answered from the
        // disk file, not from the network.
        assertEquals(1, server.requests.get())
        server.close()
        assertNotNull(runBlocking { TileStore(ctx).tile(0, 12, 2200, 1343) })
        assertNull(runBlocking { TileStore(ctx).tile(1, 12, 2200, 1343) })      // other basemap, never fetched
    }

    @Test fun prefetchWarmsTheAreaForOfflineUse() {
        var progress = 0 to 0
        runBlocking { TileStore(ctx).prefetch(2, 48.8566, 2.3522) { d, t -> progress = d to t } }
        // The last progress report has its done count equal to its total. That total also equals
        // the request count, so each tile in the area was fetched exactly once.
        assertEquals(406 to 406, progress)
        assertEquals(406, server.requests.get())
        server.close()
        val x = GeoMath.lonToTileX(2.3522, 16).toInt(); val y = GeoMath.latToTileY(48.8566, 16).toInt()
        // A tile five columns east and five rows north of the center at zoom 16 lies inside the
        // prefetched area. Basemap 2 tiles come back 256 pixels high, while the basemap 0 tiles in
        // the first test are 512 pixels wide.
        assertEquals(256, runBlocking { TileStore(ctx).tile(2, 16, x + 5, y - 5) }!!.height)
    }

    @Test fun aTileTheServerRefusesIsNotCached() {
        // The server refuses this one tile, so the call yields null after a single request.
        assertNull(runBlocking { TileStore(ctx).tile(0, 1, 5, 0) })
        assertEquals(1, server.requests.get())
        // Cached tiles are named basemap_zoom_x_y.png under the tiles folder of cacheDir.
        assertFalse(File(ctx.cacheDir, "tiles/0_1_5_0.png").exists())
    }
}
