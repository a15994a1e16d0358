// A stand-in for the content API server, which can't be had here. It serves POST /api/v1/get_bd_info
// on 127.0.0.1 and a free port, checks each request's signature against the appId it was started
// with, and answers pageSize generated items, some of them of type "ad".
package com.valvinor.content.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

class ContentApiServer(private val appId: String) {
    /** The bodies received, in order. */
    val bodies = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/api/v1/get_bd_info"

    init {
        server.createContext("/api/v1/get_bd_info") { exchange ->
            var code = 405
            var answer = ""
            if (exchange.requestMethod == "POST") {
                val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                bodies.add(body)
                code = 403
                if (signed(body)) {
                    code = 200
                    answer = items(body.getAsJsonObject("data").getAsJsonObject("contentParams"))
                }
            }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun signed(body: JsonObject): Boolean {
        val uid = body.getAsJsonObject("key_common").get("uid").asString
        val time = body.get("timestamp").asString
        val plain = uid.takeLast(2) + time.substring(3, 9) + appId + uid.substring(4) + time.substring(6)
        val digest = MessageDigest.getInstance("MD5").digest(plain.toByteArray())
        return BigInteger(1, digest).toString(16).padStart(32, '0') == body.get("signature").asString
    }

    /** Images for a request with catIds, else the requested content types in turn; every fifth item is an ad. */
    private fun items(params: JsonObject): String {
        val types = if (params.has("catIds")) listOf("image")
        else params.getAsJsonArray("contentTypeInfos").map { it.asJsonObject.get("contentType").asString }
        val items = JsonArray()
        for (i in 0 until params.get("pageSize").asInt) {
            items.add(JsonObject().apply { addProperty("type", if (i % 5 == 4) "ad" else types[i % types.size]) })
        }
        return items.toString()
    }
}
