// Stands in for the feedback gateway https://feedback-gateway.example/feedback
// (CrashReporter.gatewayUrl): stores each POSTed body and answers with its number.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class FeedbackGatewayStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received = CopyOnWriteArrayList<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}/feedback"

    init {
        server.createContext("/feedback") { ex ->
            if (ex.requestMethod != "POST") {
                ex.sendResponseHeaders(405, -1)
            } else {
                received += ex.requestBody.readBytes().decodeToString()
                val reply = """{"stored":${received.size}}""".toByteArray()
                ex.sendResponseHeaders(200, reply.size.toLong())
                ex.responseBody.use { it.write(reply) }
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
