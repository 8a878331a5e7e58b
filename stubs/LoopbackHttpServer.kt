// Stand-in support: the small HTTP server on loopback that the server stand-ins in stubs/ share
// (the JDK's com.sun.net.httpserver). Not part of the app.
package jp.welronia.deadman.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** One request as the stand-ins see it: the path and query are already URL-decoded. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: String,
    val authorization: String?,
)

class StubResponse(val code: Int, val body: String, val contentType: String = "application/json")

abstract class LoopbackHttpServer(port: Int) {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL, with a trailing slash. */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { reply(it) } }
        server.start()
    }

    protected abstract fun handle(request: StubRequest): StubResponse

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val request = StubRequest(
            exchange.requestMethod,
            uri.path,
            query,
            exchange.requestBody.readBytes().decodeToString(),
            exchange.requestHeaders.getFirst("Authorization"),
        )
        val response = try {
            synchronized(this) { handle(request) }
        } catch (e: Exception) {
            StubResponse(400, Gson().toJson(mapOf("error" to e.message)))
        }
        val bytes = response.body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
