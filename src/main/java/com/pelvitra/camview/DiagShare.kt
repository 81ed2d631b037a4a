/*
 * Serves the diagnostic report over plain HTTP on the local network for a limited time, so a phone
 * that scans the QR code can download it. start builds the report and a short summary, draws a
 * random path token, binds a socket on a free port and starts a daemon accept loop. The URL it
 * returns carries the IP, the port and the token. loop gives each connection its own thread
 * running serve, which reads one request line and answers only the page or file path under the
 * current token. The volatile fields are written by start and read by those threads; stop closes
 * the socket, which ends the loop.
 */
package com.pelvitra.camview

import android.content.Context
import com.pelvitra.camview.web.WebHost
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.security.SecureRandom

object DiagShare {
    /**
     * 15 × 60 × 1000 = 900000 ms, the lifetime of one share.
     */
    private const val LIFE_MS = 15 * 60 * 1000L
    @Volatile private var server: ServerSocket? = null
    @Volatile private var token = ""
    @Volatile private var report = ""
    @Volatile private var name = ""
    @Volatile private var summary = ""
    @Volatile private var whatsapp = ""       // chiffres seuls, vide = pas de bouton
    @Volatile private var installer = ""
    @Volatile private var until = 0L
    /**
     * When set, this address is used instead of WebHost.localIp().
     */
    @JvmStatic var testIp: String? = null

    /** Lance le partage et renvoie l'URL à encoder en QR code, ou null si aucun réseau. */
    fun start(ctx: Context): String? {
        // Returns null before touching any state when no address is found. Otherwise the previous
        // server socket is closed before its fields are replaced.
        val ip = testIp ?: WebHost.localIp() ?: return null
        stop()
        report = DiagReport.build(ctx)
        name = DiagReport.fileName()
        summary = summaryOf(report)
        val settings = AppSettings.load(ctx)
        whatsapp = settings.installerWhatsapp.filter { it.isDigit() }
        installer = settings.installerName.ifBlank { "ACME" }
        val rnd = SecureRandom()
        // 14 characters, each drawn by SecureRandom from the 32-character set. Every path other
        // than the two built on this token gets a 404.
        token = (1..14).map { "abcdefghijkmnpqrstuvwxyz23456789"[rnd.nextInt(32)] }.joinToString("")
        // Port 0 lets the system pick a free port, read back through localPort for the log line
        // and the URL.
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(0)) }
        server = ss; until = System.currentTimeMillis() + LIFE_MS
        Thread({ loop(ss) }, "diag-share").apply { isDaemon = true }.start()
        // The logged URL leaves out the token.
        Diag.log("Diag par QR code : prêt pour 15 min (http://$ip:${ss.localPort}/d/…)")
        return "http://$ip:${ss.localPort}/d/$token"
    }

    fun stop() { try { server?.close() } catch (_: Exception) {} ; server = null }

    /** En-tête du rapport, puis les plantages et le début du journal. */
    private fun summaryOf(r: String): String {
        // The header is the lines up to the first blank one, at most 12. For build's output these
        // are the Date through Touches lines.
        val head = r.lines().takeWhile { it.isNotBlank() || it.startsWith("Date") }.take(12)
        // The log starts two lines after "Journal", which skips the dashed rule. Without that
        // marker the log part is empty.
        val log = r.lines().let { l ->
            val i = l.indexOf("Journal"); if (i < 0) emptyList<String>() else l.drop(i + 2)
        }
        val crashes = log.filter { "PLANTAGE" in it || "ARRÊT ANORMAL" in it }.take(3)
        val dernieres = log.take(15).map { it.take(160) }
        // Up to 3 crash lines cut to 300 chars, then the first 15 log lines cut to 160. The whole
        // text is capped at 3000 chars because it feeds both the WhatsApp link and the page.
        return (head + listOf("") + crashes.map { it.take(300) } + listOf("…") + dernieres)
            .joinToString("\n").take(3000)
    }

    private fun loop(ss: ServerSocket) {
        // With a 30 s accept timeout the loop wakes even when no one connects, so it can check the
        // deadline. A timeout just loops again; any other error, such as a closed socket, ends the
        // loop.
        try { ss.soTimeout = 30_000 } catch (_: Exception) {}
        while (!ss.isClosed) {
            // Expiry is checked only between accepts, so closing can lag the deadline by up to the
            // 30 s timeout.
            if (System.currentTimeMillis() > until) {
                Diag.log("Diag par QR code : fermé (15 min écoulées)"); stop(); return
            }
            val c = try { ss.accept() } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { return }
            Thread({ serve(c) }, "diag-share-c").apply { isDaemon = true }.start()
        }
    }

    private fun serve(c: Socket) {
        try {
            c.soTimeout = 10_000
            // ISO-8859-1 maps each byte to one char, so header bytes always decode.
            val src = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.ISO_8859_1))
            val line = src.readLine() ?: ""
            // Reads up to 100 header lines, stopping at the blank line that ends them or at end of
            // stream; the request body is never read.
            for (i in 0 until 100) if (src.readLine().isNullOrEmpty()) break
            val parts = line.split(" ")
            // Only GET is answered and the query string is dropped, so "/d/<token>?x" still
            // matches. Any other request gets an empty path and a 404.
            val path = if (parts.size >= 2 && parts[0] == "GET") parts[1].substringBefore('?') else ""
            val out = c.getOutputStream()
            // Paths are compared with the current token, so a link from an earlier start gets a
            // 404 once start has replaced it.
            when (path) {
                "/d/$token" -> send(out, "200 OK", "text/html; charset=utf-8",
                    page().toByteArray(Charsets.UTF_8))
                "/d/$token/file" -> {
                    val body = report.toByteArray(Charsets.UTF_8)
                    send(out, "200 OK", "text/plain; charset=utf-8", body,
                        "Content-Disposition: attachment; filename=\"$name\"\r\n")
                    Diag.log("Diag par QR code : rapport téléchargé par un téléphone")
                }
                else -> send(out, "404 Not Found", "text/plain; charset=utf-8",
                    "Lien expiré ou inconnu".toByteArray(Charsets.UTF_8))
            }
            c.close()
        } catch (_: Exception) { try { c.close() } catch (_: Exception) {} }
    }

    private fun send(out: OutputStream, status: String, type: String, body: ByteArray, extra: String = "") {
        // Content-Length is the byte count of body. extra must end with its own CRLF, and
        // Connection: close matches the one-request-per-socket handling in serve.
        out.write(("HTTP/1.1 $status\r\n" +
            "Content-Type: $type\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            extra +
            "Connection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(body); out.flush()
    }

    /**
     * & is replaced first, so the entities added by the later replacements are not escaped again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun page(): String {
        // Bouton WhatsApp avec le résumé pré-écrit, seulement si un numéro est configuré.
        val waBtn = if (whatsapp.isNotEmpty()) {
            // URLEncoder encodes spaces as "+" and a literal plus as %2B, so this replace changes
            // only spaces into %20 for the query.
            val msg = URLEncoder.encode(summary, "UTF-8").replace("+", "%20")
            "<a class='b w' href='https://wa.me/$whatsapp?text=$msg'>" +
                esc(L.t("Envoyer le résumé sur WhatsApp à") + " " + installer) + "</a>"
        } else ""
        // The page direction is rtl when L.ar is set. The size shown is report.length / 1024 + 1,
        // counted in chars rather than UTF-8 bytes; for example, 2500 chars shows 3 Ko.
        return ("<!doctype html><html dir='${if (L.ar) "rtl" else "ltr"}'><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
            "<title>Acmeview — diag</title><style>" +
            "body{font-family:sans-serif;background:#0b0b0d;color:#f2f2f7;margin:0;padding:20px;line-height:1.45}" +
            ".b{display:block;text-align:center;padding:16px;border-radius:14px;margin:12px 0;font-size:18px;font-weight:600;text-decoration:none}" +
            ".d{background:#f2f2f7;color:#0b0b0d}.w{background:#25d366;color:#0b0b0d}" +
            "p{color:#c7c7cc}pre{white-space:pre-wrap;font-size:12px;background:#141417;padding:12px;border-radius:10px;color:#c7c7cc}" +
            "</style></head><body>" +
            "<h2>Acmeview — ${esc(L.t("Rapport de diagnostic"))}</h2>" +
            "<a class='b d' href='/d/$token/file'>${esc(L.t("Télécharger le rapport"))} (${report.length / 1024 + 1} Ko)</a>" +
            waBtn +
            "<p>${esc(L.t("Après le téléchargement, envoyez le fichier à votre installateur : WhatsApp → trombone → Document → Téléchargements."))}</p>" +
            "<p>${esc(L.t("Ce lien fonctionne 15 minutes, seulement sur le Wi-Fi de la TV. Le rapport ne contient aucun mot de passe."))}</p>" +
            "<pre>${esc(summary)}</pre></body></html>")
    }
}
