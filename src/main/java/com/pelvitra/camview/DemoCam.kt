package com.pelvitra.camview

import android.content.Context
import android.util.Base64
import com.pelvitra.camview.events.AlertService
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

// Caméras de DÉMONSTRATION embarquées dans l'application.
//
// Principe :
//   - l'URL enregistrée est `demo://gravicam` (aucun hôte)
//   - url() résout cette URL vers un serveur RTSP QUI TOURNE EN LOCAL SUR 127.0.0.1
//   - le serveur sert un clip H.264 embarqué en asset, en RTP entrelacé sur la
//     même connexion TCP que le RTSP

/** Caméras de démonstration embarquées — voir l'en-tête du fichier. */
object DemoCam {
    /** Marqueur de l'URL d'une caméra de démo (aucun hôte). */
    const val MARK = "demo://gravicam"
    private const val W = 640
    private const val H = 360
    /**
     * FPS sets the asset name, the SDP, the frame pacing and the RTP timestamp step.
     */
    private const val FPS = 12

    /** Les quatre scènes disponibles : clé d'asset, libellé d'origine. */
    val SCENES = listOf("entree" to "Entrée", "jardin" to "Jardin",
        "garage" to "Garage", "bebe" to "Chambre de bébé")
    /** Les clips s'appellent `demo/<scène>_640x360_12fps.h264`. */
    private fun asset(scene: String) = "demo/${scene}_${W}x${H}_${FPS}fps.h264"

    @Volatile var firstMs = 20_000L
    @Volatile var everyMs = 120_000L

    /** Une AU = les NAL d'une image (séparés via le NAL AUD). */
    private class Clip(val aus: List<List<ByteArray>>, val sps: ByteArray, val pps: ByteArray)
    private val clips = ConcurrentHashMap<String, Clip>()
    @Volatile private var server: ServerSocket? = null
    @Volatile private var app: Context? = null
    /**
     * Counts connections that went through SETUP and are not yet closed.
     */
    @Volatile var sessions = 0
        private set

    /** Mémorise le contexte d'application (accès aux assets). */
    fun init(ctx: Context) { if (app == null) app = ctx.applicationContext }

    /** Vrai si la caméra est une démo (URL marquée), quelle que soit la scène. */
    fun isDemo(c: Camera) =
        c.customUrl == MARK || c.customUrl.startsWith("$MARK/")

    /** Clé d'asset servie par l'URL marquée d'une caméra de démo. */
    fun sceneOf(url: String) = url.substringAfter("$MARK/", "entree").ifEmpty { "entree" }
    /** URL marquée d'une scène (l'entrée garde l'URL d'origine). */
    private fun markOf(scene: String) = if (scene == "entree") MARK else "$MARK/$scene"

    /** Vrai pour la caméra de démo de la scène "Entrée". */
    fun isEntrance(c: Camera) = c.customUrl == MARK

    /** Le flux de démonstration peut-il vivre ICI -- clips embarqués prêts ? */
    fun available(ctx: Context): Boolean = try {
        // Only the entrance clip is probed.
        ctx.assets.open(asset("entree")).close()
        true
    } catch (e: Exception) { false }

    /** Une caméra de démo est-elle déjà dans la liste ? */
    fun exists(ctx: Context) = CameraStore.load(ctx).any { isDemo(it) }

    /** Ajoute les caméras de démonstration qui manquent (retourne la scène Entrée). */
    fun add(ctx: Context): Camera {
        init(ctx)
        // Scenes already present are skipped, so repeated calls add nothing twice.
        val have = CameraStore.load(ctx).filter { isDemo(it) }.map { sceneOf(it.customUrl) }.toSet()
        val missing = SCENES.filter { it.first !in have }
            .map { (scene, name) -> Camera(name = "${L.t("Démo")} · ${L.t(name)}",
                brand = Brand.CUSTOM,
                port = 0, username = "", customUrl = markOf(scene)) }
        if (missing.isNotEmpty()) {
            CameraStore.update(ctx) { it.addAll(missing) }
            Diag.log("Caméras Démo : ${missing.size} ajoutée(s) (${missing.joinToString(", ") { it.name }}) — clips internes, aucune connexion au réseau ; ne comptent pas dans la limite de caméras")
            AlertService.sync(ctx)
        }
        return CameraStore.load(ctx).first { isEntrance(it) }
    }

    /** Supprime toutes les caméras de démo de la liste. */
    fun remove(ctx: Context) {
        val demos = CameraStore.load(ctx).filter { isDemo(it) }.map { it.id }
        if (demos.isEmpty()) return
        demos.forEach { id -> CameraStore.remove(ctx, id) }
        Diag.log("Caméras Démo : ${demos.size} retirée(s)")
        AlertService.sync(ctx)
    }

    /** L'URL réelle (locale) d'une caméra de démo. */
    fun url(mark: String = MARK) = "rtsp://127.0.0.1:${port()}/demo/${sceneOf(mark)}"

    /** Lance le serveur (une fois) et retourne son port. */
    @Synchronized
    fun port(): Int {
        // A closed server is replaced on a new ephemeral port, so URLs from url() change.
        server?.let { if (!it.isClosed) return it.localPort }
        // Port 0 picks a free port. Binding to loopback keeps the server unreachable from other
        // hosts.
        val s = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        server = s
        Thread({
            while (!s.isClosed) {
                // accept() throws once the server socket is closed, which ends this loop.
                val sock = try { s.accept() } catch (e: Exception) { break }
                Thread({ Session(sock).run() }, "demo-rtsp").apply { isDaemon = true }.start()
            }
        }, "demo-rtsp-accept").apply { isDaemon = true }.start()
        return s.localPort
    }

    /** Charge (et mémorise) une scène : l'annexe B → AU + SPS/PPS pour le SDP. */
    private fun clip(scene: String): Clip? {
        clips[scene]?.let { return it }
        // Without init() no clip can load.
        val ctx = app ?: return null
        val b = try { ctx.assets.open(asset(scene)).use { it.readBytes() } } catch (e: Exception) { return null }
        // Découpe sur les codes de départ 00 00 01.
        val nals = ArrayList<ByteArray>()
        var i = -1; var p = 0
        while (p + 3 <= b.size) {
            if (b[p] == 0.toByte() && b[p + 1] == 0.toByte() && b[p + 2] == 1.toByte()) {
                val next = p + 3
                // A start code preceded by a zero is the 4-byte form 00 00 00 01; stepping back
                // keeps that zero out of the previous NAL, and the p > i checks drop empty NALs.
                // Example: AA 00 00 00 01 ends the previous NAL at AA.
                if (i >= 0) { if (p > i && b[p - 1] == 0.toByte()) p--; if (p > i) nals.add(b.copyOfRange(i, p)) }
                i = next; p = i
            } else p++
        }
        // The last NAL runs to end of file. A start code at the very end adds nothing.
        if (i >= 0 && i < b.size) nals.add(b.copyOfRange(i, b.size))
        // Regroupe par AU (AUD = type 9) ; garde les jeux de paramètres pour le SDP.
        val aus = ArrayList<List<ByteArray>>()
        var cur = ArrayList<ByteArray>(); var sps: ByteArray? = null; var pps: ByteArray? = null
        for (nal in nals) {
            when (nal[0].toInt() and 0x1F) {
                // An AUD closes the current access unit and is not kept itself, so no stored AU
                // contains one.
                9 -> { if (cur.isNotEmpty()) aus.add(cur); cur = ArrayList() }
                // Only the first SPS/PPS goes into the SDP, but every copy stays in-band in its
                // AU.
                7 -> { if (sps == null) sps = nal; cur.add(nal) }
                8 -> { if (pps == null) pps = nal; cur.add(nal) }
                else -> cur.add(nal)
            }
        }
        if (cur.isNotEmpty()) aus.add(cur)
        val s = sps; val pp = pps
        // A clip without SPS, PPS or any frame counts as unavailable, and DESCRIBE answers 404.
        if (s == null || pp == null || aus.isEmpty()) return null
        return Clip(aus, s, pp).also { clips[scene] = it }
    }

    /**
     * Une session RTSP (TCP). Mini-serveur sur mesure, juste assez pour servir le
     * clip : OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, le tout en RTP
     * entrelacé (`$ canal …`) -- donc sur le même TCP que le RTSP, sans ports UDP.
     */
    private class Session(private val sock: Socket) {
        @Volatile private var alive = true
        @Volatile private var playing = false   // PLAY reçu
        private val out = BufferedOutputStream(sock.getOutputStream(), 16 * 1024)
        private var chan = 0
        private var scene = "entree"
        private var session: String? = null
        private var sender: Thread? = null

        fun run() {
            try {
                // The 1 s read timeout makes the loop recheck alive, so TEARDOWN or a sender
                // failure ends the session within about a second.
                sock.soTimeout = 1000
                sock.tcpNoDelay = true
                val ins = sock.getInputStream()
                val acc = ByteArrayOutputStream()
                val tmp = ByteArray(8192)
                while (alive) {
                    val n = try { ins.read(tmp) } catch (e: SocketTimeoutException) { continue }
                    if (n < 0) break
                    acc.write(tmp, 0, n)
                    val buf = acc.toByteArray()
                    var off = 0
                    while (off < buf.size) {
                        if (buf[off] == '$'.code.toByte()) {
                            // Trames entrelacées (réponses RTCP du client) à ignorer : $ c len2 payload.
                            if (buf.size - off < 4) break
                            // The interleaved frame length is big-endian in bytes 2 and 3. An
                            // incomplete frame waits for more data.
                            val ilen = ((buf[off + 2].toInt() and 0xFF) shl 8) or (buf[off + 3].toInt() and 0xFF)
                            if (buf.size - off < 4 + ilen) break
                            off += 4 + ilen
                        } else {
                            val sep = indexOf(buf, off)
                            if (sep < 0) break
                            val head = String(buf, off, sep - off, Charsets.ISO_8859_1)
                            // Content-Length is matched case-insensitively at line start and is 0
                            // when absent.
                            val clen = Regex("""(?im)^content-length:\s*(\d+)""").find(head)?.groupValues?.get(1)?.toInt() ?: 0
                            // If the body is not fully received yet, parsing waits for the next
                            // read.
                            if (buf.size - (sep + 4) < clen) break
                            off = sep + 4 + clen
                            request(head)
                        }
                    }
                    // Unparsed bytes are carried over, so a request split across reads is
                    // reassembled.
                    acc.reset(); if (off < buf.size) acc.write(buf, off, buf.size - off)
                }
            } catch (e: Exception) {
            } finally {
                alive = false
                // This is decremented only if SETUP counted the connection.
                if (session != null) synchronized(DemoCam) { sessions-- }
                try { sock.close() } catch (e: Exception) {}
            }
        }

        private fun indexOf(b: ByteArray, from: Int): Int {
            var i = from
            while (i + 3 < b.size) {
                if (b[i] == '\r'.code.toByte() && b[i + 1] == '\n'.code.toByte() && b[i + 2] == '\r'.code.toByte() && b[i + 3] == '\n'.code.toByte()) return i
                i++
            }
            return -1
        }

        private fun reply(cseq: String, code: String = "200 OK", headers: Map<String, String> = emptyMap(), body: ByteArray = ByteArray(0)) {
            val sb = StringBuilder("RTSP/1.0 $code\r\nCSeq: $cseq\r\nServer: GraviCam-Demo\r\n")
            headers.forEach { (k, v) -> sb.append("$k: $v\r\n") }
            if (body.isNotEmpty()) sb.append("Content-Length: ${body.size}\r\n")
            sb.append("\r\n")
            synchronized(out) {
                out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
                if (body.isNotEmpty()) out.write(body)
                out.flush()
            }
        }

        private fun request(head: String) {
            val lines = head.split("\r\n")
            val req = lines[0].split(" ")
            if (req.size < 2) return
            val method = req[0]; val url = req[1]
            val h = HashMap<String, String>()
            for (line in lines.drop(1)) {
                // Lines without a colon are skipped. Names are lowercased and a later duplicate
                // overwrites.
                val c = line.substringBefore(':', "")
                if (c.isEmpty()) continue
                h[c.trim().lowercase()] = line.substringAfter(':').trim()
            }
            val cseq = h["cseq"] ?: "0"
            when (method) {
                "OPTIONS" -> reply(cseq, headers = mapOf("Public" to "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER"))
                "DESCRIBE" -> {
                    // The scene is the path segment after /demo/, without further segments or
                    // query. For example, /demo/jardin/trackID=0 gives "jardin".
                    scene = url.substringAfter("/demo/", "entree").substringBefore('/').substringBefore('?').ifEmpty { "entree" }
                    val clip = clip(scene) ?: run { reply(cseq, "404 Not Found"); return }
                    // profile-level-id is the hex of SPS bytes 1 to 3, e.g. 42 C0 1E gives
                    // "42c01e". The SPS needs at least 4 bytes.
                    val profile = "%02x%02x%02x".format(clip.sps[1].toInt() and 0xFF, clip.sps[2].toInt() and 0xFF, clip.sps[3].toInt() and 0xFF)
                    val sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=GraviCam Demo\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n" +
                        "a=control:*\r\n" +
                        "m=video 0 RTP/AVP 96\r\n" +
                        "a=rtpmap:96 H264/90000\r\n" +
                        "a=fmtp:96 packetization-mode=1;profile-level-id=$profile;" +
                        "sprop-parameter-sets=${Base64.encodeToString(clip.sps, Base64.NO_WRAP)},${Base64.encodeToString(clip.pps, Base64.NO_WRAP)}\r\n" +
                        "a=x-dimensions:$W,$H\r\na=framerate:$FPS\r\na=control:trackID=0\r\n"
                    // The trailing slash makes trackID=0 resolve under the scene URL.
                    reply(cseq, headers = mapOf("Content-Type" to "application/sdp", "Content-Base" to url.trimEnd('/') + "/"), body = sdp.toByteArray(Charsets.UTF_8))
                }
                "SETUP" -> {
                    // The scene comes from DESCRIBE and is "entree" if SETUP arrives first.
                    val clip = clip(scene) ?: run { reply(cseq, "455 Method Not Valid in This State"); return }
                    // Channel 0 is the default when no interleaved value is given. RTCP uses chan
                    // + 1.
                    chan = Regex("""interleaved=(\d+)""").find(h["transport"] ?: "")?.groupValues?.get(1)?.toInt() ?: 0
                    // The id and the sessions count are set once per connection, so repeated SETUP
                    // does not count twice.
                    if (session == null) { session = String.format("%08X", System.identityHashCode(this)); synchronized(DemoCam) { sessions++ } }
                    reply(cseq, headers = mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=$chan-${chan + 1}", "Session" to "$session;timeout=60"))
                }
                "PLAY" -> {
                    reply(cseq, headers = mapOf("Session" to (session ?: "0"), "RTP-Info" to "url=trackID=0;seq=0;rtptime=0"))
                    playing = true
                    // Only one sender per connection. A later PLAY only replies.
                    if (sender == null) Thread({ send() }, "demo-rtp").apply { isDaemon = true; start() }.also { sender = it }
                }
                "GET_PARAMETER" -> reply(cseq, headers = mapOf("Session" to (session ?: "0")))   // keepalive
                "TEARDOWN" -> { reply(cseq); alive = false }
                else -> reply(cseq, "501 Not Implemented")
            }
        }

        /** Envoie les AU en boucle, à la bonne cadence (à partir de PLAY seulement). */
        private fun send() {
            val clip = clip(scene) ?: return
            val ssrc = (System.identityHashCode(this) and 0xFFFF) or 0x5EED0000.toInt()
            var seq = 0
            var au = 0
            var frame = 0L
            val t0 = System.nanoTime()
            var rtpTs = 0L
            try {
                while (alive) {
                    val nals = clip.aus[au % clip.aus.size]
                    // RTSP replies from the reading thread lock the same stream, so a reply never
                    // lands inside an access unit.
                    synchronized(out) {
                        for ((ni, nal) in nals.withIndex()) {
                            val last = ni == nals.size - 1
                            if (nal.size <= 1400) {
                                rtp(nal, 0, nal.size, null, last, seq++, rtpTs, ssrc)
                            } else {
                                val t = nal[0].toInt() and 0x1F; val nri = nal[0].toInt() and 0x60
                                var o = 1
                                while (o < nal.size) {
                                    // Example: a 3000-byte NAL has 2999 bytes after its header,
                                    // which are sent as fragments of 1400, 1400 and 199.
                                    val c = (nal.size - o).coerceAtMost(1400)
                                    val end = o + c >= nal.size
                                    // The FU indicator keeps the NRI bits with type 28 (FU-A); the
                                    // FU header sets S (0x80) on the first fragment, E (0x40) on
                                    // the last, plus the original type. The original header byte
                                    // is not sent, so o starts at 1.
                                    val fu = byteArrayOf((nri or 28).toByte(), ((if (o == 1) 0x80 else 0) or (if (end) 0x40 else 0) or t).toByte())
                                    // The RTP marker is set only on the final packet of the last
                                    // NAL of the access unit.
                                    rtp(nal, o, c, fu, last && end, seq++, rtpTs, ssrc)
                                    o += c
                                }
                            }
                        }
                        out.flush()
                    }
                    au++; frame++
                    rtpTs += (90000 / FPS).toLong()
                    // Cadence sur horloge absolue : pas de dérive au fil de la boucle.
                    val wait = (t0 + (frame * 1_000_000_000L / FPS) - System.nanoTime()) / 1_000_000
                    if (wait > 0) Thread.sleep(wait)
                }
            } catch (e: Exception) { alive = false; try { sock.close() } catch (e2: Exception) {} }
        }

        private fun rtp(src: ByteArray, off: Int, len: Int, fuHeader: ByteArray?, marker: Boolean, seq: Int, ts: Long, ssrc: Int) {
            // The interleaved length is the FU header (0 or 2 bytes), plus the 12-byte RTP header,
            // plus the payload. It is at most 1414, so it fits the 16-bit field.
            val ilen = (fuHeader?.size ?: 0) + 12 + len
            // Each packet is '$', the channel, a 16-bit length, then RTP version 2 with payload
            // type 96 to match the SDP rtpmap. The Int seq and Long ts are truncated to 16 and 32
            // bits, so they wrap.
            val hdr = byteArrayOf(
                '$'.code.toByte(), chan.toByte(), (ilen shr 8).toByte(), ilen.toByte(),
                0x80.toByte(), ((if (marker) 0x80 else 0) or 96).toByte(),
                (seq shr 8).toByte(), seq.toByte(),
                (ts shr 24).toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte(),
                (ssrc shr 24).toByte(), (ssrc shr 16).toByte(), (ssrc shr 8).toByte(), ssrc.toByte(),
            )
            out.write(hdr)
            if (fuHeader != null) out.write(fuHeader)
            out.write(src, off, len)
        }
    }
}
