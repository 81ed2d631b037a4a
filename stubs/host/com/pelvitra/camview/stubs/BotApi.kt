// STAND-IN: a small local server that answers the three Telegram Bot API calls the app makes
// (getUpdates, sendMessage, sendPhoto) on 127.0.0.1, from its own state: one bot token, the
// chats that wrote to the bot (write()), and the messages and photos the bot was asked to send.
// It is not Telegram and does nothing else; tests point events.Telegram.api at url().
// Its own control request: GET /standin/write?chat=N&name=X&text=Y (a user writes to the bot).
// Start: see the README (token [, port]).
package com.pelvitra.camview.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class BotApi(val token: String, port: Int = 0) : AutoCloseable {
    class Sent(val chat: String, val text: String, val photo: ByteArray?)

    private val updates = JSONArray()
    private val chats = HashSet<String>()
    val sent = CopyOnWriteArrayList<Sent>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    /** A user writes to the bot: getUpdates will list it, and the bot may answer that chat. */
    @Synchronized fun write(chatId: Long, firstName: String, text: String) {
        chats += chatId.toString()
        updates.put(JSONObject().put("update_id", updates.length() + 1).put("message", JSONObject()
            .put("message_id", updates.length() + 1).put("text", text)
            .put("chat", JSONObject().put("id", chatId).put("first_name", firstName).put("type", "private"))))
    }

    override fun close() = server.stop(0)

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        if (path == "/standin/write") {
            val q = (ex.requestURI.rawQuery ?: "").split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            write(q["chat"]?.toLongOrNull() ?: 1, q["name"] ?: "", q["text"] ?: "")
            return reply(ex, 200, JSONObject().put("ok", true))
        }
        if (!path.startsWith("/bot$token/"))
            return reply(ex, 401, JSONObject().put("ok", false).put("error_code", 401).put("description", "Unauthorized"))
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val form = if (type.startsWith("multipart/form-data")) multipart(body, type.substringAfter("boundary="))
            else String(body, Charsets.UTF_8).split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                    URLDecoder.decode(it.substringAfter('='), "UTF-8").toByteArray(Charsets.UTF_8)
            }
        fun field(k: String) = form[k]?.toString(Charsets.UTF_8)
        when (path.substringAfterLast('/')) {
            "getUpdates" -> reply(ex, 200, JSONObject().put("ok", true).put("result", updates))
            "sendMessage", "sendPhoto" -> {
                val chat = field("chat_id") ?: ""
                val photo = form["photo"]
                val text = field("text") ?: field("caption") ?: ""
                if (chat !in chats) return reply(ex, 400, JSONObject().put("ok", false)
                    .put("error_code", 400).put("description", "Bad Request: chat not found"))
                if (path.endsWith("sendPhoto") && photo == null || path.endsWith("sendMessage") && text.isEmpty())
                    return reply(ex, 400, JSONObject().put("ok", false).put("error_code", 400)
                        .put("description", "Bad Request: message is empty"))
                sent += Sent(chat, text, photo)
                reply(ex, 200, JSONObject().put("ok", true).put("result", JSONObject()
                    .put("message_id", sent.size).put("chat", JSONObject().put("id", chat.toLong()))))
            }
            else -> reply(ex, 404, JSONObject().put("ok", false).put("error_code", 404).put("description", "Not Found"))
        }
    }

    /** Parts of a multipart/form-data body, by field name (file parts keep their bytes). */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val b = o.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }
}

/** Runs the stand-in until stopped: token [, port]; prints its address and what it was sent. */
fun main(args: Array<String>) {
    val bot = BotApi(args[0], args.getOrNull(1)?.toInt() ?: 0)
    println("Bot API stand-in on ${bot.url} (token ${bot.token})")
    var seen = 0
    while (true) {
        Thread.sleep(500)
        while (seen < bot.sent.size) bot.sent[seen++].let {
            println("-> chat ${it.chat}: ${it.text}" + if (it.photo != null) " [photo, ${it.photo.size} bytes]" else "")
        }
    }
}
