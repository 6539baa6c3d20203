// Stand-in for the meeting server, which cannot be had here: a small working HTTP server on the JDK's
// com.sun.net.httpserver, on this machine's loopback, serving what the app calls: file sharing,
// short-link pages and an external URL shortener.
package meetingserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class MeetingServer(port: Int = 0, shortUrlBase: String? = null) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int = server.address.port
    val url = "http://127.0.0.1:${this.port}"

    /** Base of the external short URLs: by default this server under another host name than [url]. */
    var shortUrlBase = shortUrlBase ?: "http://localhost:${this.port}"

    /** Each request as "METHOD path", in the order received. */
    val requests = CopyOnWriteArrayList<String>()
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val pages = ConcurrentHashMap<String, String>()
    private val shortLinks = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    reply(it, 400, "text/plain", e.toString().toByteArray())
                }
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        requests += "$method $path"
        val parts = path.trim('/').split('/')
        when {
            method == "POST" && parts.size == 4 && path.startsWith("/file-sharing/sessions/") && parts[3] == "files" ->
                upload(exchange, parts[2])
            method == "GET" && parts.size == 4 && path.startsWith("/file-sharing/storage/") ->
                files["${parts[2]}/${parts[3]}"]?.let { (type, bytes) -> reply(exchange, 200, type, bytes) }
                    ?: reply(exchange, 404)
            path.startsWith("/sl-api/") && parts.size == 2 && parts[1].endsWith(".html") -> {
                val token = parts[1].removeSuffix(".html")
                when (method) {
                    "PUT" -> {
                        pages[token] = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                        reply(exchange, 200)
                    }
                    "DELETE" -> reply(exchange, if (pages.remove(token) != null) 200 else 404)
                    else -> reply(exchange, 405)
                }
            }
            method == "GET" && parts.size == 2 && parts[0] == "sl" ->
                pages[parts[1]]?.let { reply(exchange, 200, "text/html; charset=utf-8", it.toByteArray()) }
                    ?: reply(exchange, 404)
            method == "POST" && path == "/ext-short/suorun" -> shorten(exchange)
            method == "GET" && parts.size == 2 && parts[0] == "s" -> {
                val target = shortLinks[parts[1]] ?: return reply(exchange, 404)
                exchange.responseHeaders.add("Location", target)
                reply(exchange, 302)
            }
            else -> reply(exchange, 404)
        }
    }

    private fun upload(exchange: HttpExchange, room: String) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() } ?: return reply(exchange, 400)
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes pass through unchanged.
        val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        var metadata: JSONObject? = null
        var file: Pair<String, ByteArray>? = null
        for (part in body.split("--$boundary")) {
            val headers = part.substringBefore("\r\n\r\n", "")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val type = Regex("(?im)^Content-Type:\\s*(.+)$").find(headers)?.groupValues?.get(1)?.trim()
            when (name) {
                "metadata" -> metadata = JSONObject(content.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8))
                "file" -> file = (type ?: "application/octet-stream") to content.toByteArray(Charsets.ISO_8859_1)
            }
        }
        val fileId = metadata?.optString("fileId").orEmpty()
        if (fileId.isEmpty() || file == null) {
            return reply(exchange, 400)
        }
        files["$room/$fileId"] = file!!
        reply(exchange, 200, "application/json", JSONObject().put("fileId", fileId).toString().toByteArray())
    }

    private fun shorten(exchange: HttpExchange) {
        val target = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("url")
        if (!target.startsWith("http://") && !target.startsWith("https://")) {
            return reply(exchange, 400)
        }
        val code = UUID.randomUUID().toString().substring(0, 8)
        shortLinks[code] = target
        val answer = JSONObject().put("code", 1).put("data", JSONObject().put("short_url", "$shortUrlBase/s/$code"))
        reply(exchange, 200, "application/json", answer.toString().toByteArray())
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String? = null, body: ByteArray = ByteArray(0)) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}

/** Starts the stand-in: `MeetingServer [port] [shortUrlBase]`. */
fun main(args: Array<String>) {
    val server = MeetingServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)).start()
    println("Meeting server stand-in at ${server.url} (short URLs at ${server.shortUrlBase})")
}
