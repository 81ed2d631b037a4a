/*
 * RTSP side of the STAND-IN CAMERA (test scope, not built into the app; see CameraStandIn). On
 * 127.0.0.1 only, behind Digest with the stand-in's credentials, it serves one demo clip (H.264
 * Annex-B split into access units on its AUD NALs, as DemoCam does) on the stand-in's own stream
 * and playback paths: OPTIONS, DESCRIBE, SETUP (RTP interleaved over TCP), PLAY, GET_PARAMETER,
 * TEARDOWN, the clip looped at 12 frames/s.
 */
package com.pelvitra.camview.stubs

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

internal class StandInRtsp(private val cam: CameraStandIn, port: Int, private val file: File) : Closeable {
    private val server = ServerSocket(port, 8, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    private class Clip(val aus: List<List<ByteArray>>, val sps: ByteArray, val pps: ByteArray)
    private val clip: Clip? by lazy { load() }

    init {
        thread(isDaemon = true, name = "standin-rtsp") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: IOException) { break }
                open += s
                thread(isDaemon = true, name = "standin-rtsp-session") { Session(s).run() }
            }
        }
    }

    override fun close() {
        server.close()
        open.forEach { try { it.close() } catch (_: IOException) {} }
    }

    /** Start codes split the file into NALs; each AUD (type 9) starts a new access unit. */
    private fun load(): Clip? {
        val b = try { file.readBytes() } catch (_: IOException) { return null }
        val nals = ArrayList<ByteArray>()
        var start = -1; var i = 0
        while (i + 2 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
                if (start >= 0) {
                    var e = i
                    while (e > start && b[e - 1].toInt() == 0) e--
                    if (e > start) nals += b.copyOfRange(start, e)
                }
                i += 3; start = i
            } else i++
        }
        if (start in 0 until b.size) nals += b.copyOfRange(start, b.size)
        val aus = ArrayList<List<ByteArray>>()
        var cur = ArrayList<ByteArray>()
        for (n in nals) if (n[0].toInt() and 0x1F == 9) { if (cur.isNotEmpty()) aus += cur; cur = ArrayList() } else cur += n
        if (cur.isNotEmpty()) aus += cur
        val sps = nals.firstOrNull { it[0].toInt() and 0x1F == 7 } ?: return null
        val pps = nals.firstOrNull { it[0].toInt() and 0x1F == 8 } ?: return null
        return Clip(aus, sps, pps)
    }

    private inner class Session(private val sock: Socket) {
        private val ins = BufferedInputStream(sock.getInputStream())
        private val out = BufferedOutputStream(sock.getOutputStream())
        private var chan = 0
        private var session: String? = null
        private var sender: Thread? = null

        fun run() {
            try {
                while (true) {
                    val c = ins.read()
                    if (c < 0) break
                    if (c == '$'.code) {   // the client's interleaved RTCP: skipped
                        ins.read(); ins.skipNBytes(((ins.read() shl 8) or ins.read()).toLong()); continue
                    }
                    val head = StringBuilder().append(c.toChar())
                    while (!head.endsWith("\r\n\r\n")) head.append(ins.read().takeIf { it >= 0 }?.toChar() ?: return)
                    val lines = head.trim().split("\r\n")
                    val h = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim() }
                    ins.skipNBytes(h["content-length"]?.toLongOrNull() ?: 0)
                    val req = lines[0].split(" ")
                    if (!request(req[0], req.getOrElse(1) { "" }, h)) break
                }
            } catch (_: IOException) {
            } finally {
                open -= sock
                try { sock.close() } catch (_: IOException) {}
            }
        }

        private fun reply(cseq: String, code: String, headers: Map<String, String> = emptyMap(), body: ByteArray = ByteArray(0)) {
            val sb = StringBuilder("RTSP/1.0 $code\r\nCSeq: $cseq\r\n")
            headers.forEach { (k, v) -> sb.append("$k: $v\r\n") }
            if (body.isNotEmpty()) sb.append("Content-Length: ${body.size}\r\n")
            synchronized(out) { out.write(sb.append("\r\n").toString().toByteArray()); out.write(body); out.flush() }
        }

        /** False once the session ends (TEARDOWN). */
        private fun request(method: String, url: String, h: Map<String, String>): Boolean {
            val cseq = h["cseq"] ?: "0"
            if (method != "OPTIONS" && !cam.digestOk(h["authorization"], method, null)) {
                reply(cseq, "401 Unauthorized", mapOf("WWW-Authenticate" to cam.challenge(false)))
                return true
            }
            when (method) {
                "OPTIONS" -> reply(cseq, "200 OK", mapOf("Public" to "OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN"))
                "DESCRIBE" -> {
                    val path = "/" + url.substringAfter("://").substringAfter('/', "")
                    val c = clip
                    if (c == null || !cam.rtspPathOk(path)) { reply(cseq, "404 Not Found"); return true }
                    val b64 = Base64.getEncoder()
                    val sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=StandIn\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n" +
                        "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=" +
                        "%02x%02x%02x".format(c.sps[1], c.sps[2], c.sps[3]) +
                        ";sprop-parameter-sets=${b64.encodeToString(c.sps)},${b64.encodeToString(c.pps)}\r\n" +
                        "a=framerate:$FPS\r\na=control:trackID=0\r\n"
                    reply(cseq, "200 OK", mapOf("Content-Type" to "application/sdp", "Content-Base" to url.trimEnd('/') + "/"), sdp.toByteArray())
                }
                "SETUP" -> {
                    val t = h["transport"] ?: ""
                    // Only RTP interleaved over TCP is served. A client that offers only UDP,
                    // which RTSP also allows, gets 461 here instead of a stream.
                    if (!t.contains("TCP", true)) { reply(cseq, "461 Unsupported Transport"); return true }
                    chan = Regex("interleaved=(\\d+)").find(t)?.groupValues?.get(1)?.toInt() ?: 0
                    // The id is made once per connection and reused on a repeated SETUP. No later
                    // request is checked against the Session header it carries, so PLAY and
                    // TEARDOWN work on this connection whatever id they name.
                    if (session == null) session = "%08X".format(System.identityHashCode(this))
                    reply(cseq, "200 OK", mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=$chan-${chan + 1}", "Session" to "$session;timeout=60"))
                }
                "PLAY" -> {
                    if (session == null || clip == null) { reply(cseq, "455 Method Not Valid in This State"); return true }
                    reply(cseq, "200 OK", mapOf("Session" to session!!, "RTP-Info" to "url=trackID=0;seq=1;rtptime=0"))
                    if (sender == null) sender = thread(isDaemon = true, name = "standin-rtp") { send(clip!!) }
                }
                "GET_PARAMETER" -> reply(cseq, "200 OK", mapOf("Session" to (session ?: "0")))
                "TEARDOWN" -> { reply(cseq, "200 OK"); return false }
                else -> reply(cseq, "501 Not Implemented")
            }
            return true
        }

        /** The clip in a loop: NALs up to 1400 bytes whole, larger ones as FU-A, marker on the AU's last packet. */
        private fun send(c: Clip) {
            // Sequence numbers always start at 1 and timestamps at 0, as the fixed RTP-Info in the
            // PLAY reply says. RTP usually picks random starting values for both.
            var seq = 1; var frame = 0L
            val ssrc = System.identityHashCode(this)
            val t0 = System.nanoTime()
            try {
                while (!sock.isClosed) {
                    val nals = c.aus[(frame % c.aus.size).toInt()]
                    val ts = frame * (90000 / FPS)
                    synchronized(out) {
                        for ((k, nal) in nals.withIndex()) {
                            val last = k == nals.size - 1
                            if (nal.size <= 1400) { rtp(nal, 0, nal.size, null, last, seq++, ts, ssrc); continue }
                            var o = 1
                            while (o < nal.size) {
                                val n = minOf(nal.size - o, 1400)
                                val end = o + n >= nal.size
                                val fu = byteArrayOf((nal[0].toInt() and 0x60 or 28).toByte(),
                                    ((if (o == 1) 0x80 else 0) or (if (end) 0x40 else 0) or (nal[0].toInt() and 0x1F)).toByte())
                                rtp(nal, o, n, fu, last && end, seq++, ts, ssrc)
                                o += n
                            }
                        }
                        out.flush()
                    }
                    frame++
                    val wait = (t0 + frame * 1_000_000_000L / FPS - System.nanoTime()) / 1_000_000
                    if (wait > 0) Thread.sleep(wait)
                }
            } catch (_: Exception) {
                try { sock.close() } catch (_: IOException) {}
            }
        }

        private fun rtp(src: ByteArray, off: Int, len: Int, fu: ByteArray?, marker: Boolean, seq: Int, ts: Long, ssrc: Int) {
            val n = (fu?.size ?: 0) + 12 + len
            out.write(byteArrayOf('$'.code.toByte(), chan.toByte(), (n shr 8).toByte(), n.toByte(),
                0x80.toByte(), ((if (marker) 0x80 else 0) or 96).toByte(), (seq shr 8).toByte(), seq.toByte(),
                (ts shr 24).toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte(),
                (ssrc shr 24).toByte(), (ssrc shr 16).toByte(), (ssrc shr 8).toByte(), ssrc.toByte()))
            if (fu != null) out.write(fu)
            out.write(src, off, len)
        }
    }

    private companion object { const val FPS = 12 }
}
