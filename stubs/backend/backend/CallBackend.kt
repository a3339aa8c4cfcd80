/*
 * Stand-in for the maker's call backend, which can't be had here: a small working HTTP server on
 * 127.0.0.1, on a free port, behind the four endpoints of ConvozenConfig. /initialize accepts the
 * initialize call; /recordings stores an uploaded recording (multipart "file" with "callId", or a
 * streamed body with ?callId=), answers {"recording_url": "<its URL for it>"} and serves it back
 * at that URL; /dispose and /webhook keep the JSON they get. Any other path answers 404, which
 * makes an endpoint that is down.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONObject

class CallBackend : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    /** The bodies that /initialize, /dispose and /webhook got, by path, in the order they came. */
    val received = ConcurrentHashMap<String, MutableList<String>>()

    /** The stored recordings by callId. */
    val recordings = ConcurrentHashMap<String, ByteArray>()

    init {
        for (path in listOf("/initialize", "/dispose", "/webhook")) {
            server.createContext(path) { exchange ->
                received.computeIfAbsent(path) { CopyOnWriteArrayList() }
                    .add(exchange.requestBody.readBytes().decodeToString())
                reply(exchange, 200, "{}".toByteArray())
            }
        }
        server.createContext("/recordings") { exchange ->
            if (exchange.requestMethod == "GET") serveRecording(exchange) else storeRecording(exchange)
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun storeRecording(exchange: HttpExchange) {
        var callId = exchange.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("callId=") }?.substringAfter('=').orEmpty()
        var audio = ByteArray(0)
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        if (boundary == null) {
            audio = exchange.requestBody.readBytes()
        } else {
            val reader = MultipartReader(exchange.requestBody.source().buffer(), boundary)
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                when (name) {
                    "callId" -> callId = part.body.readUtf8()
                    "file" -> audio = part.body.readByteArray()
                }
            }
        }
        if (callId.isEmpty()) return reply(exchange, 400, "{\"error\": \"no callId\"}".toByteArray())
        recordings[callId] = audio
        val answer = JSONObject().put("recording_url", "$url/recordings/$callId")
        reply(exchange, 200, answer.toString().toByteArray())
    }

    private fun serveRecording(exchange: HttpExchange) {
        val audio = recordings[exchange.requestURI.path.substringAfterLast('/')]
        if (audio == null) reply(exchange, 404, ByteArray(0)) else reply(exchange, 200, audio)
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
        exchange.close()
    }

    override fun close() = server.stop(0)
}
