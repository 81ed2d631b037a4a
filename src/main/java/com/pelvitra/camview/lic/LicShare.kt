/*
 * Runs a short-lived local HTTP server so that a phone on the same network can open a link and
 * paste a licence code for this device. start sets up a random path token, binds a socket and
 * launches an accept loop. The loop hands each connection to serve on its own thread. serve parses
 * one request and routes it on method and token path: GET returns the form page, and POST passes
 * the submitted code to License.activate, then renders the result and fires onActivated on
 * success. State shared between these threads lives in volatile fields set by start and cleared by
 * stop.
 */
package com.pelvitra.camview.lic

import android.content.Context
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.web.WebHost
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Activation par téléphone : petit serveur HTTP local, limité dans le temps,
 * sur lequel le téléphone colle la clé reçue de l'installateur.
 */
object LicShare {
    /**
     * Lifetime of one sharing session: 15 × 60 × 1000 = 900000 ms.
     */
    private const val LIFE_MS = 15 * 60 * 1000L

    /**
     * Socket of the current session; stop closes it, which ends its accept loop.
     */
    @Volatile private var server: ServerSocket? = null
    @Volatile private var token: String = ""
    @Volatile private var until: Long = 0L
    /**
     * Application context kept for serve threads; a POST is only handled while it is non-null.
     */
    @Volatile private var ctxRef: Context? = null

    /** Lancé quand une clé est acceptée. */
    @Volatile var onActivated: (() -> Unit)? = null

    /** Remplace l'IP locale si non nul (sinon WebHost.localIp()). */
    @JvmStatic var testIp: String? = null

    /** URL courte opaque (jamais le code en clair). Null sans IP locale. */
    fun start(context: Context): String? {
        // Without a usable IP no server is started and null is returned.
        val ip = testIp ?: WebHost.localIp() ?: return null
        // Closes any earlier session first, so only the newest socket and token answer.
        stop()
        ctxRef = context.applicationContext
        val rnd = java.security.SecureRandom()
        val alphabet = "abcdefghijkmnpqrstuvwxyz23456789"
        // 14 characters from a 32-symbol alphabet, about 2^70 possible tokens.
        token = (1..14).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
        val s = ServerSocket()
        s.reuseAddress = true
        // Port 0 lets the system pick a free port, read back through localPort for the URL.
        s.bind(InetSocketAddress(0))
        server = s
        // Deadline checked by loop; it is set before the thread starts so the loop never sees a
        // stale value.
        until = System.currentTimeMillis() + LIFE_MS
        // A daemon thread, so it does not keep the process alive.
        Thread({ loop(s) }, "lic-share").apply { isDaemon = true }.start()
        Diag.log("Activation par téléphone : prête pour 15 min")
        return "http://$ip:${s.localPort}/a/$token"
    }

    /**
     * Safe to call repeatedly; close errors are ignored.
     */
    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        server = null
    }

    private fun loop(s: ServerSocket) {
        // The 30 s accept timeout lets the loop wake up and check the deadline, so the server
        // closes at most about 30 s after it.
        try { s.soTimeout = 30_000 } catch (_: Exception) {}
        while (!s.isClosed) {
            if (System.currentTimeMillis() > until) { stop(); return }
            // A timeout loops back to the deadline check; any other error, such as the socket
            // being closed by stop, ends the loop.
            val c = try { s.accept() } catch (_: SocketTimeoutException) { continue }
                catch (_: Exception) { return }
            Thread({ serve(c) }, "lic-share-c").apply { isDaemon = true }.start()
        }
    }

    /**
     * Handles one request per connection, then closes the socket, which matches Connection: close
     * in send.
     */
    private fun serve(c: Socket) {
        try {
            c.soTimeout = 10_000
            // ISO-8859-1 maps each byte to one char, so the byte-based Content-Length equals the
            // number of chars read below.
            val ins = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.ISO_8859_1), 8192)
            val req = ins.readLine() ?: ""
            var clen = 0
            // Reads at most 100 header lines; a blank line ends the headers.
            for (i in 0 until 100) {
                val l = ins.readLine() ?: break
                if (l.isEmpty()) break
                // Header name matched case-insensitively; an unparsable value gives 0, so no body
                // is read.
                if (l.startsWith("Content-Length:", true)) clen = l.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            val parts = req.split(" ")
            val method = parts.getOrNull(0) ?: ""
            val path = parts.getOrNull(1)?.substringBefore('?') ?: ""
            // A body is read only for POST with 1 to 8192 bytes; with Content-Length 9000 the body
            // stays empty.
            val body = if (method == "POST" && clen in 1..8192) {
                val buf = CharArray(clen); var got = 0
                // Loops because read may return fewer chars; early end of stream keeps what
                // arrived.
                while (got < clen) { val n = ins.read(buf, got, clen - got); if (n < 0) break; got += n }
                String(buf, 0, got)
            } else ""
            val out = c.getOutputStream()
            val ctx = ctxRef
            when {
                path == "/a/$token" && method == "GET" ->
                    send(out, "200 OK", page(ctx, null, null))
                // POST needs the stored context; without it the request falls through to 404.
                path == "/a/$token" && method == "POST" && ctx != null -> {
                    // Takes the first code field of the form body and URL-decodes it, e.g.
                    // code=GC1-AB%2BC gives GC1-AB+C; a missing field gives an empty string.
                    val code = body.split("&").map { it.split("=", limit = 2) }
                        .firstOrNull { it[0] == "code" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
                    // A null result is taken as success; any other value is shown to the user as
                    // the error.
                    val err = License.activate(ctx, code)
                    if (err == null) { Diag.log("Activation par téléphone : licence enregistrée"); onActivated?.invoke() }
                    // The same page is re-rendered, either with the error or with the licence
                    // label as confirmation.
                    send(out, "200 OK", page(ctx, err, if (err == null) License.label(ctx) else null))
                }
                else -> send(out, "404 Not Found", "<p>Lien expiré ou inconnu</p>")
            }
            c.close()
        } catch (_: Exception) {
            try { c.close() } catch (_: Exception) {}
        }
    }

    private fun send(out: java.io.OutputStream, status: String, body: String) {
        val b = body.toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes, not chars, since pages contain accented letters and
        // ✓.
        val head = "HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${b.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(b)
        out.flush()
    }

    /** Échap HTML minimal pour tout texte injecté (détail d'erreur inclus). */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Builds the whole page; okLabel switches between confirmation and form, and err adds an error
     * box above the form.
     */
    private fun page(ctx: Context?, err: String?, okLabel: String?): String {
        // An 8-character device code is shown split 4-4, e.g. ABCD1234 becomes ABCD-1234; other
        // lengths are shown unchanged.
        val dev = (ctx?.let { License.deviceCode(it) } ?: "").let {
            if (it.length == 8) "${it.substring(0, 4)}-${it.substring(4)}" else it
        }
        val s = ctx?.let { AppSettings.load(it) }
        // Only digits are kept for the wa.me link, e.g. +212 6-12 gives 212612; an empty result
        // hides the link.
        val digits = s?.installerWhatsapp?.filter { it.isDigit() } ?: ""
        // A blank installer name falls back to a fixed default.
        val inst = s?.installerName.orEmpty().ifBlank { "VELMORA" }
        // Espaces en %20 plutôt qu'en « + ».
        val msg = URLEncoder.encode(
            L.t("Bonjour, voici le code de ma télé pour la licence GraviCam :") + " $dev", "UTF-8").replace("+", "%20")
        val html = StringBuilder()
        html.append("<!doctype html><html dir='").append(if (L.ar) "rtl" else "ltr")
            .append("'><head><meta charset='utf-8'>")
            .append("<meta name='viewport' content='width=device-width,initial-scale=1'>")
            .append("<title>GraviCam — ").append(esc(L.t("Activation"))).append("</title>")
            .append("<style>body{font-family:sans-serif;background:#0b0b0d;color:#f2f2f7;margin:0;padding:20px;line-height:1.45}")
            .append("textarea{width:100%;box-sizing:border-box;font-size:16px;padding:12px;border-radius:10px;border:1px solid #3a3a3e;background:#141417;color:#f2f2f7;min-height:120px}")
            .append("button{display:block;width:100%;padding:16px;border-radius:14px;margin:12px 0;font-size:18px;font-weight:600;border:0;background:#e00010;color:#fff}")
            .append("p{color:#c7c7cc}.ok{background:#1f3d2a;color:#9be7b2;padding:14px;border-radius:10px;margin:12px 0}")
            .append(".ko{background:#3d1f1f;color:#ff9b9b;padding:14px;border-radius:10px;margin:12px 0}code{background:#141417;padding:4px 8px;border-radius:6px;font-size:20px;letter-spacing:.08em}")
            // Bouton « Copier » du code de cet appareil ; onclick inline.
            .append("button.s{display:inline;width:auto;padding:8px 14px;margin:0 0 0 8px;font-size:15px;")
            .append("background:#2c2c2e;color:#f2f2f7;border-radius:8px}")
            .append(".w{display:block;text-align:center;padding:14px;border-radius:14px;margin:12px 0;font-size:17px;font-weight:600;text-decoration:none;background:#25d366;color:#0b0b0d}")
            .append("</style></head><body>")
        html.append("<h2>GraviCam — ").append(esc(L.t("Activation"))).append("</h2>")
        if (okLabel != null)
            html.append("<div class='ok'>✓ ").append(esc(L.t("Licence activée"))).append(" — ").append(esc(okLabel))
                .append("<br>").append(esc(L.t("Vous pouvez fermer cette page : la télé est déverrouillée."))).append("</div>")
        else {
            if (err != null) html.append("<div class='ko'>").append(esc(err)).append("</div>")
            html.append("<p>").append(esc(L.t("Collez ici le code de licence reçu de votre installateur (il commence par GC1-), puis appuyez sur Activer.")))
                .append("</p><form method='post'><textarea name='code' placeholder='GC1-…' autocomplete='off'></textarea>")
                .append("<button type='submit'>").append(esc(L.t("Activer"))).append("</button></form>")
        }
        // The Clipboard API is used only in a secure context; over this plain-http link the
        // hidden-textarea copy is normally used. gcSel selects the code when it is tapped.
        html.append("<script>function gcCopy(t){var d=function(){document.getElementById('cp').textContent='✓'};")
            .append("if(navigator.clipboard&&window.isSecureContext){navigator.clipboard.writeText(t).then(d,function(){gcOld(t,d)})}else gcOld(t,d)}")
            .append("function gcOld(t,d){var a=document.createElement('textarea');a.value=t;a.setAttribute('readonly','');a.style.position='fixed';a.style.top='-1000px';document.body.appendChild(a);a.select();a.setSelectionRange(0,99);try{if(document.execCommand('copy'))d()}catch(e){}document.body.removeChild(a)}")
            .append("function gcSel(e){var r=document.createRange();r.selectNodeContents(e);var s=window.getSelection();s.removeAllRanges();s.addRange(r)}</script>")
        // The device code is both shown and passed to gcCopy; the Copy button shows ✓ once copying
        // succeeds.
        html.append("<p>").append(esc(L.t("Code de cet appareil"))).append(" : <code id='dev' onclick='gcSel(this)' style='user-select:all;-webkit-user-select:all'>").append(dev)
            .append("</code> <button type='button' class='s' onclick=\"gcCopy('").append(dev).append("')\">").append(esc(L.t("Copier"))).append(" <span id='cp'></span></button><br>")
            .append(esc(L.t("à donner à votre installateur si votre licence n'est pas encore liée à cette télé."))).append("</p>")
        // The WhatsApp button prefills the message that carries the device code.
        if (digits.isNotEmpty())
            html.append("<a class='w' href='https://wa.me/").append(digits).append("?text=").append(msg).append("'>")
                .append(esc(L.t("Envoyer ce code à") + " " + inst + " (WhatsApp)")).append("</a>")
        // The 15 minutes stated here matches LIFE_MS.
        html.append("<p>").append(esc(L.t("Ce lien fonctionne 15 minutes, seulement sur le Wi-Fi de la TV.")))
            .append("</p></body></html>")
        return html.toString()
    }
}
