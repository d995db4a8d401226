// Stand-in for the server wire/AaCertStore downloads the phone's Android Auto certificate from
// (AaCertStore.baseUrl, GET /aa-cert.p12?device=NAME): answers with a fresh PKCS12 (password "android")
// holding an RSA key and a self-signed certificate for CN=NAME, made by the JDK's keytool. Its root is
// not Google's, so the store reports it unverified, as it should.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files

class AaCertServerStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    @Volatile var requests = 0

    init {
        server.createContext("/aa-cert.p12") { ex ->
            requests++
            val device = ex.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("device=") }?.substringAfter('=')
                ?.let { URLDecoder.decode(it, "UTF-8") }?.filter { it.isLetterOrDigit() || it == ' ' }
            if (device.isNullOrBlank()) {
                ex.sendResponseHeaders(400, -1); ex.close(); return@createContext
            }
            val dir = Files.createTempDirectory("aa-cert").toFile()
            val p12 = File(dir, "c.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val rc = ProcessBuilder(keytool, "-genkeypair", "-alias", "aa", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=$device, O=Stand-in", "-storetype", "PKCS12",
                "-keystore", p12.path, "-storepass", "android").redirectErrorStream(true).start().waitFor()
            val body = if (rc == 0) p12.readBytes() else ByteArray(0)
            dir.deleteRecursively()
            ex.sendResponseHeaders(if (rc == 0) 200 else 500, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
