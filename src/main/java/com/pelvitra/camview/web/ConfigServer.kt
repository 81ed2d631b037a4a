/*
 * Serves a settings web interface over a raw-socket HTTP/1.1 server that answers one request per
 * connection and then closes it. start binds the first free port from a fixed list and runs an
 * accept thread, which hands each connection to its own thread. handle reads the header block and
 * body, then applies guard. After that it either streams a binary reply for PIN-protected image
 * and binary paths, or dispatches to route, whose text result goes out through send. All settings
 * work is delegated to the WebBackend, and PIN failures are counted per client address in one map
 * shared by every handler thread, with the client address recorded before any PIN check.
 */
package com.pelvitra.camview.web

import com.pelvitra.camview.Backup
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder

/**
 * Mini serveur HTTP embarqué (sockets nus) qui sert l'interface de réglages.
 * Toute la logique de réglages est dans la WebBackend fournie : ce serveur
 * n'en contient aucune.
 */
class ConfigServer(private val backend: WebBackend, private val log: (String) -> Unit) {
    /**
     * Port bound by the last successful start; stays 0 until then.
     */
    var port = 0
        private set
    /**
     * Volatile so that stop, called from another thread, sees the socket set by start.
     */
    @Volatile
    private var server: ServerSocket? = null

    /**
     * Tries 8080, 8081, 8088 and 8888 in that order and keeps the first that binds, with a backlog
     * of 16 pending connections. If 8080 is busy and 8081 free, it returns 8081; it throws
     * IllegalStateException when all four fail.
     */
    fun start(): Int {
        for (p in intArrayOf(8080, 8081, 8088, 8888)) {
            try {
                val s = ServerSocket()
                // Set before bind, where the option takes effect, so a port still in TIME_WAIT can
                // be bound again.
                s.reuseAddress = true
                s.bind(InetSocketAddress(p), 16)
                server = s
                port = p
                // Daemon thread, so the accept loop does not keep the process alive.
                Thread({ acceptLoop(s) }, "ConfigServer").apply { isDaemon = true }.start()
                return p
            } catch (_: Exception) {
            }
        }
        throw IllegalStateException("Aucun port libre")
    }

    /**
     * Closing the socket makes the blocked accept throw, which ends acceptLoop.
     */
    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        server = null
    }

    private fun acceptLoop(s: ServerSocket) {
        while (!s.isClosed) {
            // Any accept failure, including the one caused by stop closing the socket, ends the
            // loop.
            val c = try { s.accept() } catch (_: Exception) { return }
            // One daemon thread per connection; nothing caps how many run at once.
            Thread({ handle(c) }, "ConfigClient").apply { isDaemon = true }.start()
        }
    }

    private fun handle(c: Socket) {
        // use closes the socket on every path, which is why each reply announces Connection:
        // close.
        c.use { sock ->
            try {
                // Each read of the head or body fails after 15 s of silence, and the timeout
                // exception lands in the generic handler below.
                sock.soTimeout = 15_000
                val input = sock.getInputStream()
                val head = readHead(input)
                val lines = head.split("\r\n")
                val req = lines[0].split(' ')
                // A request line with fewer than two space-separated tokens gets no reply; the
                // socket just closes.
                if (req.size < 2) return
                val method = req[0].uppercase()
                val target = req[1]
                // Header names are lowercased, so lookups below use lowercase keys. Lines with no
                // colon or an empty name are dropped, and for a repeated name the last value wins.
                val headers = lines.drop(1).mapNotNull { l ->
                    val i = l.indexOf(':'); if (i <= 0) null else l.substring(0, i).trim().lowercase() to l.substring(i + 1).trim()
                }.toMap()
                // A missing or non-numeric Content-Length means an empty body.
                val len = headers["content-length"]?.toIntOrNull() ?: 0
                if (len > MAX_BODY) throw WebError(413, "Fichier trop volumineux")
                val buf = ByteArray(len)
                var got = 0
                // Loops because a single read may return fewer bytes than asked; it stops early if
                // the peer closes.
                while (got < len) {
                    val n = input.read(buf, got, len - got)
                    if (n < 0) break
                    got += n
                }
                // The network, Host, Origin and content-type checks run after the body has been
                // consumed and before any routing.
                guard(sock, method, headers)
                val path = target.substringBefore('?')
                val query = parseQuery(target.substringAfter('?', ""))
                // The X-Pin header takes precedence over a pin query parameter.
                val pin = headers["x-pin"] ?: query["pin"]
                // Must run before any pinOk call, which keys its failure counters on this
                // per-thread value; each connection gets a fresh thread, so it is set anew for
                // every request.
                client.set(sock.inetAddress?.hostAddress ?: "?")

                // Photos are served as JPEG under the name following /captures/, with the default
                // one-hour private cache.
                if (method == "GET" && path.startsWith("/captures/")) {
                    if (!pinOk(pin)) throw WebError(401, "Code PIN requis ou incorrect")
                    val bytes = backend.capture(path.removePrefix("/captures/"))
                        ?: throw WebError(404, "Photo introuvable")
                    sendBytes(sock, "image/jpeg", bytes, query[""] == "1", path.removePrefix("/captures/"))
                    return
                }
                // Binary replies take their content type and bytes from the backend pair and are
                // sent with no-store.
                if (method == "GET" && path in BINARY) {
                    if (!pinOk(pin)) throw WebError(401, "Code PIN requis ou incorrect")
                    val b = backend.binary(path, query) ?: throw WebError(404, "Introuvable")
                    sendBytes(sock, b.first, b.second, false, "", false)
                    return
                }
                // The body is decoded as UTF-8 text for the JSON routes, and every reply from
                // route goes out with status 200.
                val (type, body) = route(method, path, query, pin, String(buf, Charsets.UTF_8))
                send(sock, 200, type, body)
            } catch (e: WebError) {
                send(sock, e.code, "application/json", json("error", e.message ?: "Erreur"))
            } catch (e: Exception) {
                // Any other failure becomes a 500; if the socket is already broken, the send
                // itself is swallowed.
                try { send(sock, 500, "application/json", json("error", e.message ?: "Erreur interne")) } catch (_: Exception) {}
            }
        }
    }

    /** Garde-fou anti-brute-force : après 5 codes PIN faux, l'appareil est
     *  bloqué 2 min, doublées à chaque récidive (plafond 30 min). Un code
     *  bon remet les compteurs à zéro ; un code vide n'est pas compté. */
    private class Fails(var count: Int = 0, var until: Long = 0, var locks: Int = 0)
    /**
     * Failure state per client address, touched only inside the synchronized pinOk.
     */
    private val fails = HashMap<String, Fails>()
    /**
     * Client address of the request handled on the current thread, set in handle.
     */
    private val client = ThreadLocal<String>()

    /**
     * Synchronized so all handler threads share one consistent fails map.
     */
    @Synchronized
    private fun pinOk(pin: String?): Boolean {
        val now = System.currentTimeMillis()
        val key = client.get() ?: "?"
        val f = fails.getOrPut(key) { Fails() }
        /**
         * While a lock is active, every attempt is refused with 429, even a correct PIN.
         */
        if (now < f.until) {
            throw WebError(429, "Trop d'essais : réessayez dans quelques minutes")
        }
        /**
         * A missing PIN is checked as an empty string.
         */
        if (backend.checkPin(pin.orEmpty())) {
            f.count = 0; f.locks = 0; return true
        }
        if (!pin.isNullOrEmpty()) {
            f.count++
            if (f.count >= 5) {
                f.count = 0
                // The lock lasts 2 min shifted left by the number of earlier locks, capped at 30
                // min. Locks 0 to 3 give 2, 4, 8 and 16 min, and from the fifth lock on, 32 min is
                // cut to 30. The shift stops at 4, so the value cannot grow further.
                f.until = now + minOf(1_800_000L, 120_000L shl minOf(f.locks, 4))
                f.locks++
                log("5 codes PIN faux depuis $key : appareil bloqué")
            }
        }
        /**
         * Once the map holds more than 256 entries, clients with no pending failures and no active
         * lock are dropped; entries still counting or locked stay.
         */
        if (fails.size > 256) { // nettoyage opportuniste
            fails.entries.removeAll { it.value.count == 0 && now >= it.value.until }
        }
        return false
    }

    /** Garde-fou CSRF et mur de réseau local : refuse les clients hors réseau
     *  privé, un Host non autorisé, une Origin d'un autre site, et les POST
     *  qui ne sont pas déclarés en JSON. */
    private fun guard(sock: Socket, method: String, headers: Map<String, String>) {
        // The socket's peer address is checked first, before any header is looked at.
        if (!isPrivate(sock.inetAddress)) throw WebError(403, "Accès réservé au réseau local")
        val host = headers["host"] ?: throw WebError(400, "Host manquant")
        if (!hostOk(host)) {
            throw WebError(403, "Adresse non autorisée : ouvrez la page avec l'adresse IP de la box")
        }
        val origin = headers["origin"]
        if (origin != null && origin != "null" && !origin.equals("http://$host", true)) {
            throw WebError(403, "Requête refusée (autre site)")
        }
        if (method == "POST") {
            // A POST with a missing content type, or any type not starting with application/json,
            // is rejected with 415.
            if (headers["content-type"]?.lowercase()?.startsWith("application/json") != true) {
                throw WebError(415, "Requête refusée (format)")
            }
        }
    }

    /**
     * Returns the content type and body text of a 200 reply; errors leave as WebError.
     */
    private fun route(method: String, path: String, q: Map<String, String>, pin: String?, body: String): Pair<String, String> {
        // The page routes and /api/info answer without any PIN check.
        if (method == "GET" && (path == "/" || path == "/index.html")) {
            return "text/html; charset=utf-8" to backend.page()
        }
        if (method == "GET" && path == "/api/info") {
            return JSON to backend.info() // publique : sans code PIN
        }
        if (method == "GET" && path == "/simple") {
            return "text/html; charset=utf-8" to backend.simplePage()
        }
        // Non-/api/ paths give 404 before the PIN is checked, so they never count as failed
        // attempts.
        if (!path.startsWith("/api/")) throw WebError(404, "Introuvable")
        if (!pinOk(pin)) throw WebError(401, "Code PIN requis ou incorrect")
        // Every route below requires a valid PIN. Paths not matched go to backend.extra, and a
        // null answer from it becomes 404.
        return when {
            method == "GET" && path == "/api/config" ->
                JSON to backend.exportConfig()
            method == "POST" && path == "/api/backup" -> {
                // An unparsable body or a missing password field yields an empty password, and so
                // the 400 below.
                val pwd = try { JSONObject(body).optString("password") } catch (_: Exception) { "" }
                if (pwd.length < 6) throw WebError(400, "Mot de passe trop court (au moins 6 caractères)")
                log("Sauvegarde chiffrée téléchargée")
                JSON to Backup.encrypt(backend.exportConfig(), pwd)
            }
            method == "POST" && path == "/api/config" -> {
                // Only ?mode=add selects adding; any other or absent value imports.
                val mode = q["mode"] == "add"
                val resp = backend.importConfig(Backup.unwrapForImport(body), mode)
                log(if (mode) "Caméras ajoutées depuis un fichier" else "Configuration importée")
                JSON to resp
            }
            method == "POST" && path == "/api/camera" -> {
                val resp = backend.addCamera(body)
                log("Caméra ajoutée depuis le téléphone/PC")
                JSON to resp
            }
            method == "POST" && path == "/api/camera/delete" -> {
                val id = q[""] ?: throw WebError(400, "id manquant")
                val resp = backend.deleteCamera(id)
                log("Caméra supprimée depuis le téléphone/PC")
                JSON to resp
            }
            method == "POST" && path == "/api/logo" -> {
                val resp = backend.setLogo(body)
                log("Logo mis à jour")
                JSON to resp
            }
            method == "GET" && path == "/api/captures" ->
                JSON to backend.listCaptures()
            method == "GET" && path == "/api/tv" -> JSON to backend.tvGet()
            method == "POST" && path == "/api/tv" -> {
                JSON to backend.tvSet(body).also { log("Source TV configurée") }
            }
            method == "GET" && path == "/api/telegram" -> JSON to backend.tgGet()
            method == "POST" && path == "/api/telegram" -> {
                JSON to backend.tgSet(body).also { log("Telegram configuré") }
            }
            method == "POST" && path == "/api/tv/file" -> {
                JSON to backend.tvUpload(body).also { log("Liste de chaînes reçue") }
            }
            method == "POST" && path == "/api/captures/delete" -> {
                val name = q["name"] ?: throw WebError(400, "nom manquant")
                val resp = backend.deleteCapture(name)
                log("Photo supprimée depuis le téléphone/PC")
                JSON to resp
            }
            method == "POST" && path == "/api/logo/delete" -> {
                val resp = backend.deleteLogo()
                log("Logo supprimé")
                JSON to resp
            }
            else -> backend.extra(method, path, q, body)?.let { (JSON to it) }
                ?: throw WebError(404, "Introuvable")
        }
    }

    /** Lit les en-têtes HTTP jusqu'à la ligne vide. */
    private fun readHead(inp: InputStream): String {
        val out = ByteArrayOutputStream(1024)
        // States: 0 nothing matched, 1 after \r, 2 after \r\n, 3 after \r\n\r, and 4 after the
        // full blank-line terminator.
        var state = 0 // cherche \r\n\r\n
        while (true) {
            val b = inp.read()
            if (b < 0) break
            out.write(b)
            state = when {
                (state == 0 || state == 2) && b == '\r'.code -> state + 1
                (state == 1 || state == 3) && b == '\n'.code -> state + 1
                // A \r out of sequence restarts the match at state 1, so "\r\r\n\r\n" still ends
                // the head.
                b == '\r'.code -> 1
                else -> 0
            }
            if (state == 4) break
            // The head is capped at a little over 16 KiB; a longer head gets 431.
            if (out.size() > 16 * 1024) throw WebError(431, "En-têtes trop longs")
        }
        // trimEnd strips the terminating CR LF pairs, so splitting on \r\n leaves no empty
        // trailing lines.
        return out.toString("UTF-8").trimEnd()
    }

    /**
     * Pairs without = or with an empty name are dropped, as are pairs URLDecoder rejects, and a
     * repeated name keeps its last value. Example: "a=1&b=%20&=x&c" gives {a=1, b=" "}.
     */
    private fun parseQuery(q: String): Map<String, String> = q.split('&').mapNotNull { p ->
        val i = p.indexOf('='); if (i <= 0) null else runCatching {
            URLDecoder.decode(p.substring(0, i), "UTF-8") to URLDecoder.decode(p.substring(i + 1), "UTF-8")
        }.getOrNull()
    }.toMap()

    private fun send(sock: Socket, code: Int, type: String, body: String) {
        val data = body.toByteArray(Charsets.UTF_8)
        // Known codes get their reason phrase; any other code, such as 500, is sent with the
        // phrase Error.
        val status = when (code) {
            200 -> ""; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"; 409 -> "Conflict"
            413 -> "Payload Too Large"; 415 -> "Unsupported Media Type"; 429 -> "Too Many Requests"
            431 -> "Request Header Fields Too Large"; 502 -> "Bad Gateway"; else -> "Error"
        }
        // Content-Length counts UTF-8 bytes, not characters, so "é" counts as 2.
        val head = "HTTP/1.1 $code $status\r\nContent-Type: $type\r\nContent-Length: ${data.size}\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
        sock.getOutputStream().run { write(head.toByteArray()); write(data); flush() }
    }

    /**
     * Data is cacheable privately for an hour unless cache is false. A download adds an attachment
     * Content-Disposition carrying name as given.
     */
    private fun sendBytes(sock: Socket, type: String, data: ByteArray, download: Boolean, name: String, cache: Boolean = true) {
        val head = buildString {
            append("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${data.size}\r\n")
            if (download) append("Content-Disposition: attachment; filename=\"$name\"\r\n")
            append(if (cache) "Cache-Control: private, max-age=3600\r\n" else "Cache-Control: no-store\r\n")
            append("Connection: close\r\n\r\n")
        }
        sock.getOutputStream().run { write(head.toByteArray()); write(data); flush() }
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        /**
         * 24 MiB, or 25,165,824 bytes. A larger declared Content-Length is refused with 413 before
         * any buffer is allocated.
         */
        private const val MAX_BODY = 24 * 1024 * 1024

        /** Réponses binaires en GET, protégées par le code PIN (en-tête
         *  X-Pin ou `?pin=`). */
        private val BINARY = setOf("/api/snap", "/api/thumb", "/api/contact/logo", "/api/clip")

        /** Host[:port] accepté : localhost, une adresse IPv6 entre crochets,
         *  ou un nom conforme au motif. */
        fun hostOk(host: String): Boolean {
            val h = host.trim().lowercase()
            // A bracketed host is accepted when anything follows the "[" before the "]":
            // "[fe80::1]:8080" passes, "[]" does not.
            if (h.startsWith("[")) return h.substringBefore("]").length > 1
            // The port, if any, is cut off before the name is checked.
            val name = h.substringBefore(':')
            return name == "localhost" || name.matches(Regex(""))
        }

        fun isPrivate(a: InetAddress?): Boolean = a != null &&
                (a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress ||
                        a.address.let { b ->
                            // CGNAT 100.64.0.0/10
                            b.size == 4 && (b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xC0) == 64
                        }
                // fc00::/7 (ULA)
                || a.address.let { b -> b.size != 4 && (b[0].toInt() and 0xFE) == 0xFC })

        /**
         * Backslashes are escaped before quotes, so the backslashes added for quotes are not
         * doubled: a"b becomes {"error":"a\"b"}.
         */
        fun json(key: String, value: String) =
            "{\"$key\":\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"
    }
}
