// Stands in for the update server drive-updates.example (OtaUpdater.baseUrl): serves
// /drive/android-latest.json, /drive/apps-catalog.json and APK downloads from a folder.
// GET /redirect/<path> answers 302 to /<path>; a missing file answers 404.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServerStub(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = mutableListOf<String>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            synchronized(requests) { requests += path }
            if (path.startsWith("/redirect/")) {
                ex.responseHeaders.add("Location", path.removePrefix("/redirect"))
                ex.sendResponseHeaders(302, -1)
                ex.close()
                return@createContext
            }
            val f = File(root, path.removePrefix("/drive/")).canonicalFile
            if (!f.path.startsWith(root.canonicalPath) || !f.isFile) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.responseHeaders.add("Content-Type", if (f.extension == "json") "application/json" else "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
