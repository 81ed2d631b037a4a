/*
 * Runs a small HTTP listener on the local network that accepts alert requests, checks a six-digit
 * code and passes the matching camera event to AlertService on the main thread. sync() uses saved
 * preferences, licence state and CrashGuard to decide whether the listener should exist, and
 * start() or stop() create or close the ServerSocket held in server. An accept loop on a daemon
 * thread starts one thread per connection. Each connection thread runs serve(), which parses the
 * request and lets handle() authenticate it, resolve the camera through find() and the event type
 * through kindOf(), and then writes a JSON reply. Wrong codes are counted per source address in a
 * shared map guarded by its own lock.
 */
package com.pelvitra.camview.events

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.CrashGuard
import com.pelvitra.camview.Diag
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.web.ConfigServer
import com.pelvitra.camview.web.WebHost
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.Normalizer

/**
 * Entrée d'alertes externes : un petit serveur HTTP sur le réseau local.
 *
 *   GET ou POST  /api/alert  (x-www-form-urlencoded ou JSON, mêmes champs)
 *
 * Champs lus : code ou pin, camera ou name, kind, type ou event.
 * Code faux : 5 essais → blocage 2 min par adresse.
 */
object AlertHook {

    // Ports essayés dans l'ordre.
    const val PORT = 8099
    /**
     * Fallback port, tried only when binding PORT throws and testPort is null.
     */
    private const val PORT2 = 8199

    /** Port réellement lié (0 = pas en écoute). */
    @Volatile
    var port: Int = 0
        /**
         * Written only by start() and stop(), which are both reached under this object's lock.
         */
        private set

    /**
     * Non-null means listening. The accept loop keeps its own reference, so clearing this field
     * alone does not stop it.
     */
    @Volatile
    private var server: ServerSocket? = null

    /** Port imposé : s'il est posé, il remplace les ports habituels. */
    @Volatile
    var testPort: Int? = null

    val running: Boolean get() = server != null

    /** Dernière caméra alertée. */
    @Volatile
    var lastCam: String? = null

    @Volatile
    var lastKind: EvKind? = null

    /**
     * Bound to the main looper, so AlertService.external runs on the UI thread rather than on a
     * connection thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 6 chiffres, jamais tous identiques. */
    fun newCode(): String {
        // Only 10 of the 10^6 possible draws are rejected, so the loop almost never repeats.
        val r = SecureRandom()
        while (true) {
            val c = List(6) { r.nextInt(10) }.joinToString("")
            // A set of size 1 means all six digits are equal, as in "444444", which is drawn
            // again. "440444" gives a set of size 2 and is returned.
            if (c.toSet().size > 1) return c
        }
    }

    /** Fonction Premium, liée à l'affichage par-dessus les autres applis. */
    fun allowed(ctx: Context): Boolean = Access.state(ctx).overlay

    /** Recale l'écoute réseau sur les réglages : démarre, s'arrête, ou ne fait rien. */
    @Synchronized
    fun sync(ctx: Context) {
        val app = ctx.applicationContext
        val p = AlertPrefs.load(app)
        // Requiring a length of 6 keeps the listener off while no code has been stored.
        val should = p.hookOn && p.hookCode.length == 6 && allowed(app) && !CrashGuard.safe
        // There is no branch for a state that already matches, so repeated calls change nothing.
        when {
            should && server == null -> start(app)
            !should && server != null -> stop()
        }
    }

    // ---------- Serveur ----------

    private fun start(app: Context) {
        val candidats = testPort?.let { intArrayOf(it) } ?: intArrayOf(PORT, PORT2)
        for (candidat in candidats) {
            try {
                val s = ServerSocket()
                // Set before bind so a recently closed port can be bound again without waiting.
                s.reuseAddress = true
                // The wildcard address listens on every interface, with a backlog of 8.
                // Restricting callers to private addresses happens later, in handleInner.
                s.bind(InetSocketAddress(candidat), 8)
                server = s
                port = s.localPort
                // The thread starts only after server and port are set, so running is already true
                // while it accepts.
                Thread({ loop(app, s) }, "AlertHook").apply { isDaemon = true }.start()
                Diag.log("Entrée d'alerte active : http://${WebHost.localIp() ?: "?"}:$port/api/alert?code=…&cam=…")
                return
            } catch (e: Exception) {
                // port pris, on essaie le suivant
            }
        }
        Diag.log("Entrée d'alerte : ports $PORT et $PORT2 occupés, démarrage impossible")
    }

    @Synchronized
    fun stop() {
        val s = server ?: return
        // Fields are cleared before close, so running reports false at once.
        server = null
        port = 0
        // close() réveille accept() qui jette la SocketException : la boucle sort
        // toute seule, pas besoin de l'arrêter soi-même.
        try { s.close() } catch (e: Exception) {}
        Diag.log("Entrée d'alerte arrêtée")
    }

    /** URL d'exemple pour une caméra, avec le code actuel. */
    fun example(ctx: Context, camName: String?): String {
        val p = AlertPrefs.load(ctx)
        val ip = WebHost.localIp() ?: "<box>"
        val cam = (camName ?: "Salon").replace(" ", "%20")
        // Shows the bound port while listening, otherwise the default PORT.
        return "http://$ip:${if (port > 0) port else PORT}/api/alert?code=${p.hookCode}$cam"
    }

    // ---------- Traitement d'une requête ----------

    private fun loop(app: Context, s: ServerSocket) {
        while (!s.isClosed) {
            // An accept() that throws after close ends the loop. The isClosed test catches a close
            // that happens between iterations.
            val sock = try { s.accept() } catch (e: Exception) { break }
            // One daemon thread per connection, with no cap on their number.
            Thread({ serve(app, sock) }, "AlertHookClient").apply { isDaemon = true }.start()
        }
    }

    /** Dernière réponse renvoyée, écrite au retour de handleInner. */
    @Volatile
    var lastReply: String = ""

    private fun serve(app: Context, sock: Socket) {
        sock.use { s ->
            val (status, body) = try {
                // A client that stalls for 8 s makes a read throw, and the reply becomes 400.
                s.soTimeout = 8000
                val inp = s.getInputStream()
                val head = readHead(inp).split("\r\n")
                val req = head[0].split(*charArrayOf())
                val headers = head.drop(1).mapNotNull { ln ->
                    val i = ln.indexOf(':')
                    if (i > 0) ln.substring(0, i).trim().lowercase() to ln.substring(i + 1).trim()
                    else null
                }.toMap()
                // A missing or non-numeric length gives 0, so no body is read. "99999" is clamped
                // to reading at most 16384 bytes.
                val len = (headers["content-length"]?.toIntOrNull() ?: 0).coerceIn(0, 16384)
                val bodyBuf = ByteArray(len)
                var got = 0
                // read may return fewer bytes than asked for. EOF ends the loop early, and got
                // keeps the real count used to build the body string.
                while (got < len) {
                    val n = inp.read(bodyBuf, got, len - got)
                    if (n < 0) break
                    got += n
                }
                val target = req.getOrElse(1) { "/" }
                val method = req.getOrElse(0) { "GET" }.uppercase()
                val path = target.substringBefore('?')
                val params = query(target.substringAfter('?', ""))
                val ct = headers["content-type"].orEmpty()
                // The peer address serves both the private-network check and the failure bucket.
                handle(app, method, path, params, ct, String(bodyBuf, 0, got), s.inetAddress)
            } catch (e: Exception) {
                400 to json(false, "requête illisible")
            }
            try {
                val payload = body.toByteArray()
                // 200 gets an empty reason phrase. Any status not listed is sent as "Bad Request".
                val text = when (status) {
                    200 -> ""; 401 -> "Unauthorized"; 403 -> "Forbidden"
                    404 -> "Not Found"; 429 -> "Too Many Requests"
                    else -> "Bad Request"
                }
                val out = s.getOutputStream()
                // Connection: close matches sock.use, which closes the socket after this single
                // reply.
                out.write(("HTTP/1.1 $status $text\r\n" +
                    "Content-Type: application/json; charset=utf-8\r\n" +
                    "Content-Length: ${payload.size}\r\nCache-Control: no-store\r\n" +
                    "Connection: close\r\n\r\n").toByteArray())
                out.write(payload)
                out.flush()
            } catch (e: Exception) {}
        }
    }

    /** Point d'entrée sans socket : même traitement et même authentification
     *  que par le réseau. */
    fun handle(
        app: Context, method: String, path: String,
        q: Map<String, String>, type: String, body: String,
        from: InetAddress?,
    ): Pair<Int, String> {
        // Calls without an address all share the single failure bucket "?".
        val src = from?.hostAddress ?: "?"
        val result = handleInner(app, method, path, q, type, body, from, src)
        // Recorded for every outcome, errors included.
        lastReply = result.second
        return result
    }

    private fun handleInner(
        app: Context, method: String, path: String,
        params: Map<String, String>, contentType: String, body: String,
        from: InetAddress?, src: String,
    ): Pair<Int, String> {
        // A null address skips this check, which is how socketless callers get through.
        if (from != null && !ConfigServer.isPrivate(from))
            return 403 to json(false, "réseau local seulement")
        if (path.trimEnd(*charArrayOf()) !in setOf("/api/alert", "/alert"))
            return 404 to json(false, "adresse inconnue (utilisez /api/alert)")
        if (method != "GET" && method != "POST")
            return 400 to json(false, "GET ou POST")

        // Body fields are added only when the key is absent, so query parameters win. With
        // ?code=111111 and a JSON body code 222222, 111111 is kept.
        val f = HashMap(params)
        if (method == "POST" && body.isNotBlank()) {
            // The body is treated as JSON when the content type mentions json or the body starts
            // with a brace. Otherwise it is parsed as form data.
            if (contentType.lowercase().contains("json") || body.trimStart().startsWith("{")) {
                try {
                    val o = JSONObject(body)
                    // Nested objects or arrays are stored as their JSON text.
                    for (k in o.keys()) if (k !in f) f[k] = o.opt(k)?.toString().orEmpty()
                } catch (e: Exception) {
                    return 400 to json(false, "JSON illisible")
                }
            } else {
                for ((k, v) in query(body)) if (k !in f) f[k] = v
            }
        }

        // --- ANTI-BRUTEFORCE ---
        val now = System.currentTimeMillis()
        // Locking on fails serialises the code check across all connection threads.
        synchronized(fails) {
            val st = fails.getOrPut(src) { Fails() }
            // While an address is blocked, even the correct code receives 429.
            if (now < st.until)
                return 429 to json(false, "trop de codes faux : réessayez dans 2 minutes")
            val p = AlertPrefs.load(app)
            val code = (f["code"] ?: f["pin"] ?: "").trim()
            // If the stored code is not six characters long, every request fails here.
            if (p.hookCode.length != 6 || code != p.hookCode) {
                st.n++
                if (st.n >= 5) {
                    st.n = 0
                    // On the fifth wrong code the counter restarts at 0 and the address is blocked
                    // for 120000 ms. After the block, five new attempts are allowed.
                    st.until = now + 2 * 60_000L
                    Diag.log("Entrée d'alerte : 5 codes faux depuis $src → bloqué 2 min")
                }
                // Pruning runs only on this failing path, once more than 128 addresses are
                // tracked. It removes only entries that are not blocked and have no pending
                // failures.
                if (fails.size > 128) fails.entries.removeAll { now >= it.value.until && it.value.n == 0 }
                return 401 to json(false, "code faux ou absent")
            }
            // A correct code clears earlier failures for this address.
            st.n = 0
        }

        // The licence is checked on every request, because sync() only acts when it is called.
        if (!allowed(app)) return 403 to json(false, "fonction Premium")

        val cam = (f[""] ?: f["camera"] ?: f["name"] ?: "").trim()
        if (cam.isEmpty()) return 400 to json(false, "caméra manquante (cam=…)")

        val brutes = CameraStore.active(app)
        // An unknown camera gets a 404 that lists the names of the active cameras.
        val hit = find(brutes, cam)
            ?: return 404 to "{\"ok\":false,\"error\":\"caméra inconnue : ${esc(cam)}\",\"cameras\":[" +
                brutes.joinToString(",") { "\"${esc(it.name)}\"" } + "]}"
        val kind = kindOf(f["kind"] ?: f["type"] ?: f["event"])

        val p = AlertPrefs.load(app)
        // The first matching reason is the one reported: disabled, then snoozed, then outside the
        // schedule.
        val why = when {
            !p.enabled -> "notifications désactivées sur la box"
            p.snoozed -> "alertes en silence"
            !p.inSchedule(now) -> "hors des horaires des alertes"
            else -> null
        }
        // Recorded even when the alert is not shown.
        lastCam = hit.name
        lastKind = kind
        Diag.log("Entrée d'alerte : « ${hit.name}${kind.fr}) depuis $src" +
            (why?.let { " — non affichée : $it" } ?: ""))
        if (why == null) main.post { AlertService.external(app, hit, kind) }

        return 200 to "${esc(hit.name)}\",\"kind\":\"${kind.name.lowercase()}\"," +
            "\"shown\":${why == null}" + (why?.let { ",\"why\":\"${esc(it)}\"" } ?: "") + "}"
    }

    // ---------- Identification ----------

    /** Cherche la caméra par id, puis par nom exact, par nom normalisé,
     *  et enfin par adresse. */
    fun find(cams: List<Camera>, want: String): Camera? {
        val w = want.trim()
        // Lookup order is id, then trimmed case-insensitive name, then normalised name, then host.
        // A blank host never matches.
        return cams.firstOrNull { it.id == w }
            ?: cams.firstOrNull { it.name.trim().equals(w, true) }
            ?: cams.firstOrNull { norm(it.name) == norm(w) }
            ?: cams.firstOrNull { it.host.isNotBlank() && it.host == w }
    }

    /**
     * Lowercases, then decomposes accented letters with NFD before the two replacements.
     */
    private fun norm(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex(""), "").replace(Regex(""), "")

    /**
     * Case and surrounding spaces are ignored, so " Voiture " gives VEHICLE. Null, blank or
     * unknown values give MOTION.
     */
    fun kindOf(k: String?): EvKind = when (k?.trim()?.lowercase()) {
        "person", "personne", "people", "human", "face", "ring", "doorbell", "sonnette" -> EvKind.PERSON
        "vehicle", "véhicule", "vehicule", "car", "voiture" -> EvKind.VEHICLE
        "animal", "dog", "cat", "pet" -> EvKind.ANIMAL
        "intrusion", "region", "zone" -> EvKind.INTRUSION
        "line", "linecrossing", "ligne", "tripwire" -> EvKind.LINE
        else -> EvKind.MOTION
    }

    /** Tentatives fausses récentes par adresse. */
    private class Fails(var n: Int = 0, var until: Long = 0L)
    /**
     * Keyed by the source address string. It is a plain HashMap, touched only inside
     * synchronized(fails).
     */
    private val fails = HashMap<String, Fails>()

    /** Lit les en-têtes jusqu'à la ligne vide, 8 Ko au plus. */
    private fun readHead(inp: InputStream): String {
        val buf = ByteArrayOutputStream(512)
        /**
         * state counts how many characters of CR LF CR LF have been matched. "\r\n\r\n" moves it
         * 1, 2, 3, 4 and stops. "\r\r" resets it to 1.
         */
        var state = 0 // reconnaissance de \r\n\r\n
        while (true) {
            val b = inp.read()
            if (b < 0) break
            buf.write(b)
            state = when {
                state % 2 == 0 && b == '\r'.code -> state + 1
                state % 2 == 1 && b == '\n'.code -> state + 1
                b == '\r'.code -> 1
                else -> 0
            }
            // Reading also stops after 8192 bytes or at EOF, which bounds header memory per
            // connection.
            if (state == 4 || buf.size() > 8192) break
        }
        /**
         * trimEnd drops the blank line that ends the headers.
         */
        return buf.toString("UTF-8").trimEnd()
    }

    fun query(s: String): Map<String, String> = s.split(*charArrayOf()).mapNotNull { part ->
        val i = part.indexOf('=')
        // A pair with no '=' or an empty name is dropped. A decoding error drops only that pair.
        // For duplicate keys, toMap keeps the last one.
        if (i <= 0) null
        else try {
            URLDecoder.decode(part.substring(0, i), "UTF-8") to
                URLDecoder.decode(part.substring(i + 1), "UTF-8")
        } catch (e: Exception) { null }
    }.toMap()

    /**
     * Backslashes are escaped first, so the backslashes added before quotes are not doubled.
     */
    fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun json(ok: Boolean, error: String) =
        if (ok) "{\"ok\":true}" else "{\"ok\":false,\"error\":\"${esc(error)}\"}"
}
