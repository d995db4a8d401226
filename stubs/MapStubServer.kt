// Shared base of the map stand-ins (OsrmStub, PlaceSearchStub, OsmNotesStub, TileStub): a plain HTTP server
// on 127.0.0.1 with a free port, counting the requests it answers and keeping their paths.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

abstract class MapStubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = AtomicInteger()
    val paths = java.util.concurrent.ConcurrentLinkedQueue<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    protected fun serve(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            requests.incrementAndGet(); paths.add(ex.requestURI.path)
            try { handler(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) }
            finally { ex.close() }
        }
    }

    protected fun start() = apply { server.start() }

    protected fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        // Closing after each answer sends it at once; kept alive, each answer waited ~40 ms on a delayed ACK.
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    protected fun sendJson(ex: HttpExchange, status: Int, json: Any) =
        send(ex, status, "application/json", json.toString().toByteArray())

    /** Query string or form body as a map (last value wins). */
    protected fun params(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { '=' in it }
        .associate { p -> p.substringBefore('=').let { URLDecoder.decode(it, "UTF-8") } to
            URLDecoder.decode(p.substringAfter('='), "UTF-8") }

    override fun close() = server.stop(0)
}
