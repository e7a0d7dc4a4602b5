// Stand-in for com.synelix.commonlib's server (https://api.example/prod/), which cannot be had here:
// an HTTP server on this machine that answers getconfig, register, getiaa and actionlog from its
// data (commonlib-server.json beside this file unless given) and keeps what it is sent. A run points
// the library at it with the system property commonlib.server.
package standin.commonlib

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class CommonLibServer(private val data: JSONObject = defaultData()) {
    val registrations = mutableListOf<JSONObject>()
    val actionLogs = mutableListOf<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL to give as commonlib.server. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        handle("/client/getconfig") { data.optJSONObject("config")?.toString() ?: "{}" }
        handle("/client/register") { body ->
            registrations += JSONObject(body)
            """{"success":true}"""
        }
        handle("/client/getiaa") {
            JSONObject().apply {
                data.optJSONObject("iaa")?.let { put("iaa", withImageHere(it)) }
                data.optJSONObject("settingIaa")?.let { put("settingIaa", it) }
            }.toString()
        }
        server.createContext("/iaa.png") { exchange ->
            val image = CommonLibServer::class.java.getResourceAsStream("iaa.png")!!.readBytes()
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        handle("/iaastatistics/actionlog") { body ->
            actionLogs += JSONObject(body)
            "\"send\""
        }
    }

    /** An image named without a host is this server's. */
    private fun withImageHere(iaa: JSONObject): JSONObject {
        val image = iaa.optString("imageUrl")
        return if (image.isEmpty() || image.contains("://")) iaa else JSONObject(iaa.toString()).put("imageUrl", baseUrl + image)
    }

    private fun handle(path: String, answer: (String) -> String) {
        server.createContext(path) { exchange ->
            val reply = synchronized(this) { answer(exchange.requestBody.reader().readText()) }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        fun defaultData() = JSONObject(CommonLibServer::class.java.getResourceAsStream("commonlib-server.json")!!.reader().readText())
    }
}
