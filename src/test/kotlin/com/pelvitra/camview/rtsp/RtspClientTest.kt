package com.pelvitra.camview.rtsp

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * RtspClient against a small RTSP server on 127.0.0.1: [answer] gives the reply to each
 * request, and the [media] frames follow the PLAY reply.
 */
class RtspClientTest {
    private class Req(val method: String, val uri: String, val h: Map<String, String>)

    private val requests = CopyOnWriteArrayList<Req>()
    @Volatile private var media: List<ByteArray> = emptyList()
    @Volatile private var answer: (Req) -> String = { "200 OK\r\n" }
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    private val base = "rtsp://127.0.0.1:${server.localPort}/live"

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { try { serve(s) } catch (_: Exception) {} }
            }
        }
    }

    private fun serve(s: Socket) = s.use {
        val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val out = s.getOutputStream()
        while (true) {
            val first = r.readLine() ?: break
            if (first.isEmpty()) continue
            val h = HashMap<String, String>()
            while (true) {
                val l = r.readLine() ?: return
                if (l.isEmpty()) break
                h[l.substringBefore(':').lowercase()] = l.substringAfter(':').trim()
            }
            val req = Req(first.substringBefore(' '), first.split(' ')[1], h)
            requests.add(req)
            // The reply's own text: status line, headers, then an optional body after a blank line.
            val (head, body) = answer(req).split("\r\n\r\n", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            out.write(("RTSP/1.0 ${head.trimEnd()}\r\nCSeq: ${h["cseq"]}\r\n" +
                (if (body.isEmpty()) "" else "Content-Length: ${body.length}\r\n") + "\r\n" + body).toByteArray())
            if (req.method == "PLAY") for (f in media) out.write(f)
            out.flush()
        }
    }

    @After fun stop() = server.close()

    private val sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=t\r\nt=0 0\r\na=control:*\r\n" +
        "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" +
        "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0LAFtkAoC/5cBEAAAMAAQAAAwAYDxYuSA==,aMuDyyA=\r\n" +
        "a=control:trackID=0\r\nm=audio 0 RTP/AVP 8\r\na=control:trackID=1\r\n"

    /** A camera with no authentication: SDP, SETUP with a session, PLAY with its range. */
    private fun plain(r: Req) = when (r.method) {
        "DESCRIBE" -> "200 OK\r\nContent-Type: application/sdp\r\nContent-Base: $base/\r\n\r\n$sdp"
        "SETUP" -> "200 OK\r\nSession: 12345678;timeout=60\r\nTransport: ${r.h["transport"]}\r\n"
        "PLAY" -> "200 OK\r\nSession: 12345678\r\nRange: npt=0.000-\r\n"
        else -> "200 OK\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER\r\n"
    }

    /** `$ channel length` + RTP header (PT, marker, seq, ts) + payload. */
    private fun rtp(ch: Int, pt: Int, marker: Boolean, seq: Int, ts: Int, vararg payload: Int): ByteArray {
        val p = byteArrayOf(0x80.toByte(), ((if (marker) 0x80 else 0) or pt).toByte(), (seq shr 8).toByte(), seq.toByte(),
            (ts shr 24).toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte(), 0, 0, 0, 1) +
            payload.map { it.toByte() }.toByteArray()
        return byteArrayOf('$'.code.toByte(), ch.toByte(), (p.size shr 8).toByte(), p.size.toByte()) + p
    }

    @Test
    fun audioTrackIsSetUpAndRtcpIsSkipped() {
        // DemoCam has no audio: here a static A-law track (PT 8, no rtpmap) follows the video.
        answer = ::plain
        media = listOf(
            rtp(1, 200, false, 0, 0, 0, 0, 0, 0),          // RTCP: ignored
            rtp(2, 8, false, 7, 160, 0xD5, 0xD5, 0xD5),    // A-law samples
            rtp(0, 96, true, 1, 0, 0x65, 0xAA))
        val client = RtspClient(base)
        var audio: AudioInfo? = null
        val samples = ArrayList<Int>()
        val aus = ArrayList<ByteArray>()
        client.run(object : RtspListener {
            override fun onTrack(track: VideoTrack) {}
            override fun onAudioTrack(info: AudioInfo) { audio = info }
            override fun onAudio(data: ByteArray, off: Int, len: Int, rtpTimestamp: Long) { samples += len }
            override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) { aus += au; client.close() }
        })
        assertEquals(AudioCodec.PCMA, audio!!.codec)
        assertEquals(8000, audio!!.sampleRate)
        assertEquals(listOf(3), samples)
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x65, 0xAA.toByte()), aus.single())
        val setups = requests.filter { it.method == "SETUP" }
        assertEquals(listOf("$base/trackID=0", "$base/trackID=1"), setups.map { it.uri })
        assertTrue(setups[1].h["transport"]!!.contains("interleaved=2-3"))
        assertEquals("12345678", requests.last { it.method == "PLAY" }.h["session"])
    }

    private fun md5(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun digestChallengeIsAnsweredAndWrongPasswordIsRefused() {
        // Offers Basic then Digest like many cameras; only a valid Digest for admin / "p@ss:1" passes.
        answer = { r ->
            val a = Regex("(\\w+)=\"?([^\",]*)\"?").findAll(r.h["authorization"] ?: "")
                .associate { it.groupValues[1] to it.groupValues[2] }
            val ha1 = md5("admin:cam:p@ss:1")
            val ha2 = md5("${r.method}:${a["uri"]}")
            val ok = a["uri"] == r.uri && a["username"] == "admin" &&
                a["response"] == md5("$ha1:n0nce:${a["nc"]}:${a["cnonce"]}:auth:$ha2")
            if (ok) plain(r)
            else "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"\r\n" +
                "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n0nce\", qop=\"auth\"\r\n"
        }
        RtspClient("rtsp://admin:p%40ss%3A1@127.0.0.1:${server.localPort}/live").probe(3000)
        // Credentials never go on the request line, and every later request carries them.
        assertTrue(requests.none { "@" in it.uri })
        assertTrue(requests.filter { it.method == "SETUP" || it.method == "PLAY" }.all { "authorization" in it.h })

        try {
            RtspClient("rtsp://admin:wrong@127.0.0.1:${server.localPort}/live").probe(3000)
            fail()
        } catch (e: RtspException) {
            assertTrue(e.authFailed)
            assertEquals("Identifiant ou mot de passe refusé", e.message)
        }
        try {
            RtspClient(base).probe(3000)
            fail()
        } catch (e: RtspException) {
            assertTrue(e.authFailed)
            assertEquals(401, e.code)
        }
    }

    @Test
    fun refusedDescribeAndOtherSchemesRaise() {
        answer = { r -> if (r.method == "DESCRIBE") "404 Not Found\r\n" else plain(r) }
        try {
            RtspClient(base).run(object : RtspListener {
                override fun onTrack(track: VideoTrack) = fail()
                override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) = fail()
            })
            fail()
        } catch (e: RtspException) {
            assertFalse(e.authFailed)
            assertEquals(404, e.code)
            assertEquals("Erreur RTSP 404 sur DESCRIBE", e.message)
        }
        assertNull(requests.firstOrNull { it.method == "SETUP" })
        try {
            RtspClient("http://127.0.0.1:${server.localPort}/live").probe()
            fail()
        } catch (e: RtspException) {
            assertEquals("Seules les URL rtsp:// sont prises en charge", e.message)
        }
    }

    @Test
    fun closeUnblocksAPendingRead() {
        // PLAY is answered, then the server stays silent.
        answer = ::plain
        val client = RtspClient(base)
        val waiting = CountDownLatch(1)
        var error: Throwable? = null
        val t = thread {
            try {
                client.run(object : RtspListener {
                    override fun onStage(stage: String) { if (stage.startsWith("attente")) waiting.countDown() }
                    override fun onTrack(track: VideoTrack) {}
                    override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {}
                })
            } catch (e: Throwable) { error = e }
        }
        assertTrue(waiting.await(3, TimeUnit.SECONDS))
        Thread.sleep(200)
        val t0 = System.currentTimeMillis()
        client.close()
        t.join(2000)
        assertFalse(t.isAlive)
        assertTrue(System.currentTimeMillis() - t0 < 1000)
        assertNull(error)
    }
}
