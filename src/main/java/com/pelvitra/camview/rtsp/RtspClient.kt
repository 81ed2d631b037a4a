package com.pelvitra.camview.rtsp

import android.net.Uri
import com.pelvitra.camview.events.Http
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Client RTSP : OPTIONS, DESCRIBE, SETUP et PLAY, puis le RTP entrelacé sur la même connexion
 * TCP (`$ canal longueur paquet`). Authentification Basic ou Digest sur 401, via [Http].
 * Le constructeur ne fait rien sur le réseau ; [close] peut venir de n'importe quel fil.
 */
class RtspClient(private val url: String) {
    @Volatile private var closed = false
    @Volatile private var sock: Socket? = null
    private lateinit var ins: DataInputStream
    private var user = ""
    private var pass = ""
    private var cseq = 0
    /** Last WWW-Authenticate challenge; every later request answers it. */
    private var chal: String? = null
    private var session: String? = null
    /** Overall end of the handshake for [probe]; run() bounds each read instead. */
    private var deadline = Long.MAX_VALUE

    private class Resp(val code: Int, val headers: List<Pair<String, String>>, val body: ByteArray) {
        fun header(name: String) = headers.firstOrNull { it.first == name }?.second
        fun all(name: String) = headers.filter { it.first == name }.map { it.second }
    }

    /** Ce que la poignée de main laisse à la boucle de lecture. */
    private class Play(val uri: String, val keepMethod: String, val keepMs: Long,
                       val video: Depacketizer, val videoCh: Int,
                       val audio: AudioDepacketizer?, val audioCh: Int)

    /** Ferme la session : débloque une lecture ou une connexion en cours. Idempotent. */
    fun close() {
        closed = true
        try { sock?.close() } catch (_: Exception) {}
    }

    /**
     * Poignée de main complète (jusqu'au PLAY) en [ms] au plus, puis fermeture. Lève
     * [RtspException] (refus, authentification) ou une erreur d'entrée/sortie.
     */
    fun probe(ms: Long = 5000) {
        deadline = System.currentTimeMillis() + ms
        try { handshake(NONE, ms.toInt()) } finally { close() }
    }

    /**
     * Lit le flux jusqu'à [close] (retour normal) ou jusqu'à une erreur (exception). Tous les
     * rappels de [listener] ont lieu sur le fil appelant.
     */
    fun run(listener: RtspListener) {
        try {
            var lastAu = System.currentTimeMillis()
            // Counts access units for the "no usable picture" check below.
            val counting = object : RtspListener by listener {
                override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {
                    lastAu = System.currentTimeMillis()
                    listener.onAccessUnit(au, nalTypes, rtpTimestamp)
                }
            }
            val p = handshake(counting, TIMEOUT) ?: return
            lastAu = System.currentTimeMillis()
            var lastKeep = lastAu
            val buf = ByteArray(65536)
            while (!closed) {
                when (val b = ins.read()) {
                    -1 -> throw EOFException()
                    '$'.code -> {
                        val ch = ins.readUnsignedByte()
                        val len = ins.readUnsignedShort()
                        ins.readFully(buf, 0, len)
                        // RTCP (odd channels) and packets shorter than an RTP header are dropped.
                        if (len >= 12) {
                            if (ch == p.videoCh) p.video.onRtp(buf, len)
                            else if (ch == p.audioCh) p.audio?.onRtp(buf, len)
                        }
                    }
                    // Reply to a keep-alive, read and ignored.
                    'R'.code -> message(b)
                    // Anything else is skipped until the next frame or reply.
                }
                val now = System.currentTimeMillis()
                if (now - lastKeep > p.keepMs) { lastKeep = now; send(p.keepMethod, p.uri) }
                if (now - lastAu > TIMEOUT)
                    throw RtspException("Données reçues mais aucune image exploitable (${p.video.seenPts()})")
            }
        } catch (e: Exception) {
            // A close() on purpose ends the session without an error.
            if (!closed) throw e
        } finally { close() }
    }

    /** Connexion, DESCRIBE, SETUP, PLAY. null si [close] est venu entre-temps. */
    private fun handshake(l: RtspListener, ms: Int): Play? {
        if (!url.startsWith("rtsp://", true)) throw RtspException("Seules les URL rtsp:// sont prises en charge")
        val rest = url.substring(7)
        val cut = rest.indexOfFirst { it == '/' || it == '?' }.let { if (it < 0) rest.length else it }
        val authority = rest.substring(0, cut)
        val hostPort = authority.substringAfterLast('@')
        // Credentials arrive percent-encoded and never go on the request line.
        if (authority.contains('@')) authority.substringBeforeLast('@').let {
            user = Uri.decode(it.substringBefore(':')); pass = Uri.decode(it.substringAfter(':', ""))
        }
        val port = hostPort.substringAfterLast(':', "").toIntOrNull()
        val host = (if (port != null) hostPort.substringBeforeLast(':') else hostPort).removeSurrounding("[", "]")
        val base = "rtsp://$hostPort" + rest.substring(cut).ifEmpty { "/" }

        l.onStage("connexion à $hostPort")
        val s = Socket()
        sock = s
        // A close() that came before the socket was known is seen here.
        if (closed) return null
        s.connect(InetSocketAddress(host, port ?: 554), ms)
        s.soTimeout = ms
        s.tcpNoDelay = true
        ins = DataInputStream(BufferedInputStream(s.getInputStream(), 65536))

        val opts = try { request("OPTIONS", base) } catch (e: RtspException) { if (e.authFailed) throw e; null }
        l.onStage("négociation RTSP")
        val d = request("DESCRIBE", base, "Accept: application/sdp\r\n")
        val sdp = Sdp(String(d.body, Charsets.UTF_8), d.header("content-base") ?: d.header("content-location") ?: base)
        val track = sdp.video ?: throw RtspException("Données reçues mais aucune image exploitable (${sdp.media})")
        l.onStage("flux ${if (track.codec == Codec.H265) "H.265" else "H.264"} annoncé, préparation")
        l.onTrack(track)
        if (closed) return null

        val sv = request("SETUP", track.control, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
        val sh = sv.header("session") ?: throw RtspException("Pas de session RTSP")
        session = sh.substringBefore(';').trim()
        val timeout = Regex("timeout=(\\d+)").find(sh)?.groupValues?.get(1)?.toLongOrNull() ?: 60L
        val videoCh = channel(sv, 0)
        // Audio is a bonus: a refused audio SETUP leaves the video alone.
        var audio: AudioDepacketizer? = null
        var audioCh = -1
        sdp.audio?.let { a ->
            try {
                audioCh = channel(request("SETUP", a.control, "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n"), 2)
                audio = AudioDepacketizer(a, l)
                l.onAudioTrack(a)
            } catch (e: RtspException) { if (e.authFailed) throw e }
        }
        if (closed) return null

        val range = "npt=0.000-"
        val p = request("PLAY", sdp.aggregate, "Range: $range\r\n")
        l.onPlayRange(range, p.header("range"))
        l.onStage("attente des premières données vidéo")
        val keep = if (opts?.header("public")?.contains("GET_PARAMETER", true) == true) "GET_PARAMETER" else "OPTIONS"
        return Play(sdp.aggregate, keep, (timeout * 1000 / 2).coerceAtLeast(5000), Depacketizer(track.codec, l, track.payloadType),
            videoCh, audio, audioCh)
    }

    /** Canal RTP entrelacé confirmé par le serveur (Transport), sinon celui demandé. */
    private fun channel(r: Resp, asked: Int) =
        Regex("interleaved=(\\d+)").find(r.header("transport") ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: asked

    /** Requête avec réponse ; sur 401, une seconde fois avec l'en-tête Authorization. */
    private fun request(method: String, uri: String, extra: String = ""): Resp {
        send(method, uri, extra)
        var r = response()
        if (r.code == 401) {
            if (user.isEmpty()) throw RtspException("Authentification requise (identifiant/mot de passe)", true, 401)
            // Some cameras offer Digest and Basic at once: Digest is preferred.
            val offers = r.all("www-authenticate")
            chal = offers.firstOrNull { it.trim().startsWith("Digest", true) } ?: offers.firstOrNull()
            send(method, uri, extra)
            r = response()
            if (r.code == 401) throw RtspException("Identifiant ou mot de passe refusé", true, 401)
        }
        if (r.code !in 200..299) throw RtspException("Erreur RTSP ${r.code} sur $method", code = r.code)
        return r
    }

    private fun send(method: String, uri: String, extra: String = "") {
        val sb = StringBuilder("$method $uri RTSP/1.0\r\nCSeq: ${++cseq}\r\nUser-Agent: ${Http.PLAYER_UA}\r\n")
        chal?.let { c -> Http.authorization(c, method, uri, user, pass)?.let { sb.append("Authorization: $it\r\n") } }
        session?.let { sb.append("Session: $it\r\n") }
        sb.append(extra).append("\r\n")
        val s = sock ?: throw EOFException()
        s.getOutputStream().apply { write(sb.toString().toByteArray(Charsets.UTF_8)); flush() }
    }

    /** Réponse suivante ; les trames RTP qui la précèdent sont sautées. */
    private fun response(): Resp {
        while (true) {
            if (deadline != Long.MAX_VALUE) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) throw SocketTimeoutException()
                sock?.soTimeout = left.toInt()
            }
            when (val b = ins.read()) {
                -1 -> throw EOFException()
                '$'.code -> { ins.readUnsignedByte(); ins.skipBytes(ins.readUnsignedShort()) }
                '\r'.code, '\n'.code -> {}
                else -> return message(b)
            }
        }
    }

    /** Lit une réponse RTSP dont le premier octet [first] est déjà lu. */
    private fun message(first: Int): Resp {
        val status = first.toChar() + line(ins)
        if (!status.startsWith("RTSP/")) throw ProtocolException(status.take(80))
        val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: throw ProtocolException(status.take(80))
        val headers = ArrayList<Pair<String, String>>()
        while (true) {
            val h = line(ins)
            if (h.isEmpty()) break
            headers.add(h.substringBefore(':').trim().lowercase() to h.substringAfter(':', "").trim())
        }
        val len = headers.firstOrNull { it.first == "content-length" }?.second?.toIntOrNull() ?: 0
        val body = ByteArray(len)
        ins.readFully(body)
        return Resp(code, headers, body)
    }

    private fun line(i: InputStream): String {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = i.read()
            if (c < 0) throw EOFException()
            if (c == '\n'.code) break
            if (c != '\r'.code) b.write(c)
            if (b.size() > 8192) throw RtspException("Ligne RTSP trop longue")
        }
        return b.toString("UTF-8")
    }

    /** Description SDP : piste vidéo H.264/H.265 et piste audio, contrôles résolus sur [base]. */
    private class Sdp(text: String, private val base: String) {
        var video: VideoTrack? = null
        var audio: AudioInfo? = null
        /** Session-level control: the URL for PLAY. */
        var aggregate = base
        /** Summary of the announced media, for the error text. */
        val media: String

        init {
            val blocks = ArrayList<MutableList<String>>().apply { add(ArrayList()) }
            for (l in text.split('\n').map { it.trim() }) {
                if (l.startsWith("m=")) blocks.add(ArrayList())
                blocks.last().add(l)
            }
            attr(blocks[0], "control").firstOrNull()?.let { aggregate = resolve(it) }
            media = blocks.drop(1).joinToString(", ") { it[0].removePrefix("m=") }.ifEmpty { "SDP vide" }
            for (m in blocks.drop(1)) {
                val f = m[0].removePrefix("m=").split(' ')
                val rtpmap = attr(m, "rtpmap").associate { it.substringBefore(' ').toIntOrNull() to it.substringAfter(' ') }
                val fmtp = attr(m, "fmtp").associate { v -> v.substringBefore(' ').toIntOrNull() to
                    v.substringAfter(' ').split(';').filter { '=' in it }
                        .associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=').trim() } }
                val control = resolve(attr(m, "control").firstOrNull() ?: "*")
                for (pt in f.drop(3).mapNotNull { it.toIntOrNull() }) {
                    // Static G.711 types may come without an rtpmap.
                    val map = (rtpmap[pt] ?: when (pt) { 0 -> "PCMU/8000"; 8 -> "PCMA/8000"; else -> "" }).split('/')
                    val p = fmtp[pt] ?: emptyMap()
                    if (f[0] == "video" && video == null) {
                        val codec = when (map[0].uppercase()) { "H264" -> Codec.H264; "H265", "HEVC" -> Codec.H265; else -> continue }
                        val sets = if (codec == Codec.H264) listOf(p["sprop-parameter-sets"])
                            else listOf(p["sprop-vps"], p["sprop-sps"], p["sprop-pps"])
                        video = VideoTrack(codec, pt, control, sets.filterNotNull().flatMap { it.split(',') }
                            .map { B64.decode(it) }.filter { it.isNotEmpty() })
                    } else if (f[0] == "audio" && audio == null) {
                        val codec = when (map[0].uppercase()) {
                            "PCMU" -> AudioCodec.PCMU; "PCMA" -> AudioCodec.PCMA; "MPEG4-GENERIC" -> AudioCodec.AAC; else -> continue
                        }
                        val config = (p["config"] ?: "").chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
                        audio = AudioInfo(codec, pt, map.getOrNull(1)?.toIntOrNull() ?: 8000, map.getOrNull(2)?.toIntOrNull() ?: 1,
                            control, config, p["sizelength"]?.toIntOrNull() ?: 0, p["indexlength"]?.toIntOrNull() ?: 0)
                    }
                }
            }
        }

        private fun attr(lines: List<String>, name: String) =
            lines.filter { it.startsWith("a=$name:") }.map { it.substringAfter(':').trim() }

        /** `*` = the base itself; a relative control goes after the base (query included). */
        private fun resolve(c: String) = when {
            c == "*" || c.isEmpty() -> base
            c.startsWith("rtsp://", true) -> c
            base.endsWith("/") -> base + c
            else -> "$base/$c"
        }
    }

    companion object {
        /** Connect and read timeout of a session (ms). */
        private const val TIMEOUT = 10_000

        /** Listener of [probe]: the handshake alone, no media. */
        private val NONE = object : RtspListener {
            override fun onTrack(track: VideoTrack) {}
            override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {}
        }
    }
}
