package com.pelvitra.camview.events

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Client HTTP minimal (HttpURLConnection + MD5 JCA).
 *
 * Premier appel sans authentification ; si le serveur refuse (401), second
 * appel avec l'en-tête Authorization calculé à partir du défi (Basic ou
 * Digest).
 */
object Http {

    /** User-Agent imitant LibVLC. */
    const val PLAYER_UA = "VLC/3.0.20 LibVLC/3.0.20"

    /**
     * Ouvre une connexion GET, puis la rejoue avec auth Basic ou Digest (si 401).
     * [readTimeoutMs] est le délai de lecture.
     * [ua] permet d'imposer un User-Agent ; [depth] est interne (redirections).
     * Lève [HttpError] si le code final n'est pas 2xx.
     */
    fun open(
        url: String,
        user: String,
        pass: String,
        readTimeoutMs: Int = 15_000,
        ua: String? = null,
        depth: Int = 0,
    ): HttpURLConnection {
        var c = connect(url, null, readTimeoutMs, ua)
        var code = c.responseCode
        // Redirection (301 à 308) : on rappelle open() à l'URL cible, ce qui
        // relit l'éventuel défi 401. Limité pour éviter les boucles.
        if (code in 301..308 && depth < 5) {
            val loc = c.getHeaderField("Location")
            if (loc != null) {
                drain(c); c.disconnect()
                return open(URL(URL(url), loc).toString(), user, pass, readTimeoutMs, ua, depth + 1)
            }
        }
        // With an empty user a 401 is not retried and ends as the HttpError below.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED && user.isNotEmpty()) {
            val chal = c.getHeaderField("WWW-Authenticate") ?: ""
            drain(c); c.disconnect()
            // The Digest uri must match the request target. URL.file keeps the query string, and
            // an empty path becomes "/".
            val uri = URL(url).file.ifEmpty { "/" }
            val auth = authorization(chal, "GET", uri, user, pass)
                ?: throw HttpError(401, "authentification non prise en charge")
            c = connect(url, auth, readTimeoutMs, ua)
            code = c.responseCode
        }
        if (code !in 200..299) {
            drain(c); c.disconnect()
            val hint = when (code) {
                401 -> "identifiant ou mot de passe refusé"
                403 -> "accès interdit pour cet utilisateur"
                404 -> "fonction absente sur cet appareil"
                else -> "erreur HTTP $code"
            }
            throw HttpError(code, hint)
        }
        return c
    }

    /** GET : renvoie le corps en octets ; lève une IOException au-delà de [maxBytes]. */
    fun get(
        url: String,
        user: String,
        pass: String,
        maxBytes: Int = 4_194_304,
        ua: String? = null,
    ): ByteArray {
        val c = open(url, user, pass, readTimeoutMs = 15_000, ua = ua)
        try {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            c.inputStream.use { input ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The check runs after each write, so exactly maxBytes is accepted and any
                    // larger body fails.
                    if (out.size() > maxBytes) throw IOException("réponse trop grande")
                }
            }
            return out.toByteArray()
        } finally {
            c.disconnect()
        }
    }

    /** Un aller de requête (sans logique d'auth) avec l'en-tête Authorization
     *  éventuel. Le corps est écrit via un flux à longueur fixe. */
    private fun sendOnce(
        url: String,
        method: String,
        contentType: String,
        body: String,
        auth: String?,
    ): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = 15_000
        c.useCaches = false
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", contentType)
        if (auth != null) c.setRequestProperty("Authorization", auth)
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The length is the UTF-8 byte count, not the character count: "é" counts as 2. Writing a
        // different number of bytes fails the request.
        c.setFixedLengthStreamingMode(bytes.size)
        c.outputStream.use { it.write(bytes) }
        return c
    }

    /**
     * Envoie une requête avec corps (PUT/POST), rejouée avec auth Basic ou
     * Digest (si 401), et renvoie la réponse texte. Lève [HttpError] si le code
     * final n'est pas 2xx.
     */
    fun send(
        method: String,
        url: String,
        user: String,
        pass: String,
        body: String,
        contentType: String = "application/xml",
    ): String {
        var c = sendOnce(url, method, contentType, body, null)
        var code = c.responseCode
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED && user.isNotEmpty()) {
            val chal = c.getHeaderField("WWW-Authenticate") ?: ""
            drain(c); c.disconnect()
            val uri = URL(url).file.ifEmpty { "/" }
            val auth = authorization(chal, method, uri, user, pass)
                ?: throw HttpError(401, "authentification non prise en charge")
            // A streamed body cannot be replayed, so the second attempt opens a new connection and
            // writes the whole body again.
            c = sendOnce(url, method, contentType, body, auth)
            code = c.responseCode
        }
        val text = try {
            (if (code in 200..299) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: ""
        } catch (_: Exception) { "" }
        c.disconnect()
        if (code !in 200..299) {
            val hint = when (code) {
                401 -> "identifiant ou mot de passe refusé"
                else -> {
                    // The first statusString element of an XML error body is appended, e.g.
                    // "erreur HTTP 400 (Invalid Content)".
                    val status = Regex("<statusString>(.*?)</statusString>")
                        .find(text)?.groupValues?.get(1)
                    "erreur HTTP $code" + (status?.let { " ($it)" } ?: "")
                }
            }
            throw HttpError(code, hint)
        }
        return text
    }

    private fun connect(url: String, auth: String?, readTimeoutMs: Int, ua: String?): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = readTimeoutMs
        // HttpURLConnection already follows same-protocol redirects here, so the manual branch
        // above mostly sees the ones it leaves alone.
        c.instanceFollowRedirects = true
        c.useCaches = false
        c.setRequestProperty("Connection", "keep-alive")
        if (auth != null) c.setRequestProperty("Authorization", auth)
        if (ua != null) c.setRequestProperty("User-Agent", ua)
        return c
    }

    /** Vide (au plus 64 Kio) le corps de la réponse, erreur ou non, en
     *  ignorant les exceptions. */
    private fun drain(c: HttpURLConnection) {
        try {
            // errorStream is null on a success response, so the body is then read from
            // inputStream.
            val s = c.errorStream ?: c.inputStream ?: return
            s.use { val b = ByteArray(2048); var total = 0
                while (total < 65_536) { val r = it.read(b); if (r < 0) break; total += r } }
        } catch (_: Exception) { }
    }

    /** Construit l'en-tête Authorization à partir du défi 401. Prend en charge
     *  Basic et Digest (qop=auth ou sans qop). Renvoie null si inconnu. */
    fun authorization(
        chal: String, method: String, uri: String, user: String, pass: String,
    ): String? {
        val c = chal.trim()
        // Only the scheme at the start of the header is checked, case-insensitively; a second
        // challenge listed after it is not considered.
        if (c.startsWith("Basic", true)) {
            val raw = "$user:$pass".toByteArray(Charsets.UTF_8)
            return "Basic " + b64(raw)
        }
        if (!c.startsWith("Digest", true)) return null

        val p = HashMap<String, String>()
        // substring(6) skips the "Digest" keyword. Values may be quoted or bare, and keys are
        // lowercased so lookups ignore the server's casing.
        Regex("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").findAll(c.substring(6)).forEach {
            p[it.groupValues[1].lowercase()] = if (it.groupValues[2].startsWith("\"")) {
                it.groupValues[3]
            } else {
                it.groupValues[2]
            }
        }
        val realm = p["realm"] ?: ""
        val nonce = p["nonce"] ?: ""
        // Only "auth" is picked from the offered list; if the server offers only "auth-int", qop
        // stays null and the response below uses the form without qop.
        val qop = p["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }

        val ha1 = md5("$user:$realm:$pass")
        val ha2 = md5("$method:$uri")

        val sb = StringBuilder(
            "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\""
        )
        if (qop != null) {
            // One counter serves every Digest call and is never reset for a new nonce; the lock
            // keeps concurrent callers from sending the same nc. It is formatted as 8 hex digits,
            // so the first value is "00000001".
            val nc = synchronized(this) { nonceCount++; "%08x".format(nonceCount) }
            // The client nonce is the first 16 hex characters of an MD5 of the current nanosecond
            // clock.
            val cnonce = md5(System.nanoTime().toString()).take(16)
            val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
            sb.append(", response=\"$response\", qop=$qop, nc=$nc, cnonce=\"$cnonce\"")
        } else {
            sb.append(", response=\"${md5("$ha1:$nonce:$ha2")}\"")
        }
        p["opaque"]?.let { sb.append(", opaque=\"$it\"") }
        sb.append(", algorithm=MD5")
        return sb.toString()
    }

    private var nonceCount = 0

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private const val base64Alphabet =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /** Encodage Base64 (alphabet standard, remplissage '='). Utilisé pour
     *  l'en-tête Authorization Basic. */
    fun b64(b: ByteArray): String {
        val sb = StringBuilder()
        var i = 0
        while (i < b.size) {
            // The mask undoes the sign extension of Byte, so values 128..255 do not give negative
            // indexes.
            val b0 = b[i].toInt() and 0xff
            val b1 = if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0
            val b2 = if (i + 2 < b.size) b[i + 2].toInt() and 0xff else 0
            sb.append(base64Alphabet[(b0 shr 2) and 0x3f])
            sb.append(base64Alphabet[((b0 shl 4) or (b1 shr 4)) and 0x3f])
            // Each 3 input bytes give 4 characters. One leftover byte ends with "==" and two
            // leftover bytes end with "=", so 5 bytes give 8 characters.
            sb.append(if (i + 1 < b.size) base64Alphabet[((b1 shl 2) or (b2 shr 6)) and 0x3f] else '=')
            sb.append(if (i + 2 < b.size) base64Alphabet[b2 and 0x3f] else '=')
            i += 3
        }
        return sb.toString()
    }
}
