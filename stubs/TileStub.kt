// Stand-in for the map tile servers TileStore reads, used through TileStore.cartoUrl and TileStore.arcgisUrl:
// CARTO (basemaps.cartocdn.com, GET /{dark_all|light_all}/{z}/{x}/{y}@2x.png, 512 px) and ESRI
// (server.arcgisonline.com, GET /ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}, 256 px).
// Each answers a plain one-colour PNG for any tile that exists at that zoom, 404 otherwise.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class TileStub : MapStubServer() {
    init {
        serve("/dark_all/") { ex -> tile(ex, ex.requestURI.path.removePrefix("/dark_all/").removeSuffix("@2x.png"), false, 512, Color(0x1B1F24)) }
        serve("/light_all/") { ex -> tile(ex, ex.requestURI.path.removePrefix("/light_all/").removeSuffix("@2x.png"), false, 512, Color(0xEDEAE4)) }
        serve("/ArcGIS/rest/services/World_Imagery/MapServer/tile/") { ex ->
            tile(ex, ex.requestURI.path.substringAfter("/MapServer/tile/"), true, 256, Color(0x2E4A2B))
        }
        start()
    }

    private fun tile(ex: com.sun.net.httpserver.HttpExchange, zxy: String, yFirst: Boolean, size: Int, colour: Color) {
        val n = zxy.split('/').map { it.toIntOrNull() }
        val z = n.getOrNull(0); val x = n.getOrNull(if (yFirst) 2 else 1); val y = n.getOrNull(if (yFirst) 1 else 2)
        if (n.size != 3 || z == null || x == null || y == null || z !in 0..22 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z))
            return send(ex, 404, "text/plain", "Tile not found".toByteArray())
        val png = pngs.getOrPut(size to colour.rgb) {
            val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = colour; fillRect(0, 0, size, size); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
        send(ex, 200, "image/png", png)
    }

    private val pngs = java.util.concurrent.ConcurrentHashMap<Pair<Int, Int>, ByteArray>()
}
