/*
 * Drives CamPlayer end to end against DemoCam's local RTSP server and a small in-test camera, with
 * the box's H.264 decoders faked through Robolectric's MediaCodec shadows. box() registers a
 * hardware decoder and records every configured MediaFormat through CamPlayer.testConfigureHook,
 * while the default codec counts decoded inputs. reset() releases every player and sets
 * CamPlayer's static test knobs back to fixed values, so a test that changes them does not leak
 * into the next. until() advances the main looper in step with wall-clock time, because the stream
 * and decoder work runs in real time. The tests cover the edit screen's preview, the watchdog
 * restart, the fallback to the sub-stream, the hardware decoder budget and the handling of lag.
 */
package com.pelvitra.camview

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.view.View
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import android.media.MediaCrypto
import android.view.Surface
import com.pelvitra.camview.profile.MainRefused
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The player against the demo camera (DemoCam, RTSP on 127.0.0.1). The box's decoders are the
 * host's part: each test registers them with Robolectric's MediaCodec shadows.
 */
@RunWith(RobolectricTestRunner::class)
class CamPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written from the codec callbacks and the configure hook and read by the test's polling
     * loops, hence the concurrent list and the atomic counter.
     */
    private val configured = CopyOnWriteArrayList<MediaFormat>()
    private val decoded = AtomicInteger()
    /**
     * Every player made by player(), so reset() can release them even when a test fails midway.
     */
    private val players = ArrayList<CamPlayer>()

    /**
     * A decoder of the box for [name] (a mime for the hardware one) that announces sizes up to
     * 1920×1080; [codec] turns each input into an image.
     */
    private fun decoder(name: String, soft: Boolean = false,
                        codec: ShadowMediaCodec.CodecConfig.Codec = ShadowMediaCodec.CodecConfig.Codec { i, o -> decoded.incrementAndGet(); o.put(i) }) {
        // Input and output buffers of 1 MiB (1 shl 20) each; the default codec counts each input
        // and copies it unchanged to the output.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20, codec))
        // The advertised capability is H.264 High profile at level 5.1 up to 1920×1080, the limit
        // the fallback test goes beyond.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }))
            .setColorFormats(intArrayOf(0x7f420888)).setIsEncoder(false).build()
        // A software decoder is listed under its own name, while the hardware one is always listed
        // as OMX.box.avc.decoder, whatever name the shadow codec was added under.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(if (soft) name else "OMX.box.avc.decoder")
            .setIsEncoder(false).setIsSoftwareOnly(soft).setIsHardwareAccelerated(!soft).setCapabilities(caps).build())
    }

    @Before fun box() {
        // Robolectric's clock starts again for each test, and the player's screen-change windows
        // were set on the clock of the previous ones: they are set again and let pass.
        CamPlayer.screenChanging()
        CamPlayer.screenRebuilding()
        // Idling 11 s of looper time lets those windows pass before the test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // The default hardware decoder; tests that need another behaviour call decoder() again
        // with the same mime after this.
        decoder("video/avc")
        // Each configure is recorded, so tests can count decoder restarts and check the width and
        // codec data.
        CamPlayer.testConfigureHook = { _, f -> configured.add(f) }
        DemoCam.init(app)
    }

    /**
     * CamPlayer's test knobs are static, so they outlive the test unless they are set back here.
     */
    @After fun reset() {
        players.forEach { it.release() }
        CamPlayer.testConfigureHook = null
        CamPlayer.testHwLimit = -1
        CamPlayer.HW_RETRY_MS = 45_000L
        CamPlayer.testExtraLag = null
        CamPlayer.testKeyRetryMs = 0L
    }

    /** Runs the main looper, its clock kept with real time, until [ok] holds. */
    private fun until(ms: Long, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            // On timeout the message carries the first 3000 characters of Diag.text() to show what
            // the player was doing.
            assertTrue("timed out\n" + Diag.text().take(3000), System.currentTimeMillis() < end)
            val t = System.currentTimeMillis()
            Thread.sleep(20)
            // Idles by the measured real elapsed time rather than a fixed 20 ms, so main-thread
            // timers stay in step with the player's real-time work even when sleep overruns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - t))
        }
    }

    /** A player in a laid-out view that has its surface, as the mosaic gives one. */
    private fun player(label: String): CamPlayer {
        // measure and layout give the view a 320×180 size; testFeed() is called after the player
        // is built, so the player starts without a surface and then gets one.
        val v = VideoTextureView(app).apply { measure(0, 0); layout(0, 0, 320, 180) }
        // The label is what the player's Diag lines begin with, as in "Entrée — CHIEN DE GARDE".
        val p = CamPlayer(v, null, label).also { players.add(it) }
        v.testFeed()
        return p
    }

    /** SPS and PPS of the demo clip, as DemoCam announces them. */
    private fun clipParams(scene: String): Pair<ByteArray, ByteArray> {
        val au = app.assets.open("demo/${scene}_640x360_12fps.h264").readBytes()
        val nals = CamPlayer.splitNals(au)
        // The low five bits of a NAL's first byte give its type: for 0x67, 0x67 and 31 = 7 (SPS),
        // and 8 is PPS; the first of each in the clip is taken.
        return nals.first { it[0].toInt() and 31 == 7 } to nals.first { it[0].toInt() and 31 == 8 }
    }

    /**
     * Prefixes the 4-byte start code 00 00 00 01, the form expected in csd-0 and csd-1.
     */
    private fun annexB(nal: ByteArray) = byteArrayOf(0, 0, 0, 1) + nal

    @Test
    fun testButtonPlaysTheDemoCameraMainStream() {
        val ctl = Robolectric.buildActivity(EditCameraActivity::class.java).setup()
        val a = ctl.get()
        // The custom brand lets the free URL field take the demo server's address.
        a.findViewById<Spinner>(R.id.f_brand).setSelection(Brand.CUSTOM.ordinal)
        a.findViewById<EditText>(R.id.f_custom).setText(DemoCam.url())
        a.findViewById<Button>(R.id.btn_test).performClick()
        val view = a.findViewById<VideoTextureView>(R.id.preview_video)
        val status = a.findViewById<TextView>(R.id.preview_status)
        // No surface yet (Robolectric draws nothing): after 8 s the cell says it is connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8500))
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(L.t("Connexion…"), status.text.toString())
        // preview is a private field of the activity, so it is read by reflection.
        val player = EditCameraActivity::class.java.getDeclaredField("preview").apply { isAccessible = true }.get(a) as CamPlayer
        var stats: List<Number>? = null
        // Only width, height and the two rates are kept from each stats report.
        player.onStats = { _, w, h, ips, fps, _ -> stats = listOf(w, h, ips, fps) }
        assertTrue(view.testFeed())
        // Waits for both a shown picture and at least one stats report.
        until(15_000) { player.showing && stats != null }
        assertEquals(View.GONE, status.visibility)
        assertEquals("lecture", player.stageNow)
        // single(): exactly one configure, so the decoder was not rebuilt during start-up.
        val f = configured.single()
        val (sps, pps) = clipParams("entree")
        assertEquals(640, f.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(360, f.getInteger(MediaFormat.KEY_HEIGHT))
        // The codec data must be the clip's own SPS and PPS, each with its start code.
        assertArrayEquals(annexB(sps), f.getByteBuffer("csd-0")!!.array())
        assertArrayEquals(annexB(pps), f.getByteBuffer("csd-1")!!.array())
        assertTrue(decoded.get() > 5)
        val (w, h, ips, fps) = stats!!
        assertEquals(640, w); assertEquals(360, h)
        assertTrue("$ips $fps", ips.toDouble() > 5 && fps.toDouble() > 5)
        // Tearing the activity down must also release its preview player.
        ctl.pause().stop().destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun watchdogRestartsAStreamWhoseImageStops() {
        // The box's decoder hangs after a few images: the picture stops.
        val hang = CountDownLatch(1)
        // The 20th input blocks on a latch that is never counted down, so decoding stops there
        // while the stream keeps arriving.
        decoder("video/avc") { i, o -> if (decoded.incrementAndGet() == 20) hang.await(); o.put(i) }
        val p = player("Entrée")
        p.play(DemoCam.url())
        until(5_000) { decoded.get() >= 20 }
        // A second configure and more than 30 decoded inputs mean the player built a new decoder
        // and decoding went on past the hung one.
        until(40_000) { configured.size == 2 && decoded.get() > 30 }
        assertTrue(p.showing)
        assertTrue(Diag.text().contains("Entrée — CHIEN DE GARDE : image figée"))
        p.release()
    }

    @Test
    fun mainStreamTooBigForTheBoxFallsBackToTheSubStreamAndIsRemembered() {
        // The box announces 1920×1080 at most and its decoder fails on a bigger picture.
        var width = 0
        // Records the configured width and throws from process() when it is over 1920, as a box
        // decoder past its limit does.
        decoder("video/avc", codec = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) { width = f.getInteger(MediaFormat.KEY_WIDTH) }
            override fun process(i: ByteBuffer, o: ByteBuffer) { check(width <= 1920); o.put(i) }
        })
        // BigCam serves 2560×1440, above the 1920×1080 announced; the sub-stream is the demo
        // jardin clip, 640 wide.
        val cam = Camera(name = "Portail", brand = Brand.CUSTOM, customUrl = BigCam(2560, 1440).url,
            customSubUrl = "rtsp://127.0.0.1:${DemoCam.port()}/demo/jardin")
        CameraStore.update(app) { it.add(cam) }
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        // The tile is looked up on every poll rather than once, and its view is fed a surface each
        // time.
        val tile = { a.live["cam:${cam.id}"]!!.also { it.video.testFeed() } }
        until(15_000) { tile().player?.showing == true }
        // The refusal is kept for this camera id.
        assertTrue(MainRefused.has(app, cam.id))
        assertTrue(cam.id in a.slowMain)
        // Exactly two configures: the main stream at 2560, then the sub-stream at 640, with no
        // retry of the main.
        assertEquals(listOf(2560, 640), configured.map { it.getInteger(MediaFormat.KEY_WIDTH) })
        assertTrue(Diag.text().contains("Portail : flux principal refusé par cette box (H.264 2560×1440)"))
        ctl.pause().stop().destroy()
    }

    @Test
    fun overTheHardwareBudgetAStreamIsDecodedInSoftwareUntilAHardwareDecoderIsFree() {
        // A software decoder is also listed, for streams beyond the hardware budget.
        decoder("c2.android.avc.decoder", soft = true)
        // One hardware decoder at a time; the hardware retry runs after 1 s instead of the 45 s
        // that reset() restores.
        CamPlayer.testHwLimit = 1
        CamPlayer.HW_RETRY_MS = 1000L
        val names = CopyOnWriteArrayList<String>()
        CamPlayer.testConfigureHook = { n, _ -> names.add(n) }
        val p1 = player("Entrée")
        p1.play(DemoCam.url())
        until(10_000) { p1.showing }
        val p2 = player("Jardin")
        p2.play(DemoCam.url("${DemoCam.MARK}/jardin"))
        until(10_000) { p2.showing }
        // names[1] is the second player's decoder: the software one, since p1 holds the only
        // hardware slot.
        assertEquals("c2.android.avc.decoder", names[1])
        assertEquals(1, CamPlayer.hwActiveCount())
        p1.release()
        // The hardware decoder is free again: the second camera goes back to it.
        until(15_000) { names.size == 3 && p2.showing }
        // The third configure is p2 moving back to the decoder p1 had, names[0].
        assertEquals(names[0], names[2])
        // Still one hardware decoder in use, because p1's was released before p2 took it.
        assertEquals(1, CamPlayer.hwActiveCount())
        p2.release()
    }

    @Test
    fun aLaggingStreamGoesToSoftwareThenToKeyFramesOnlyThenRetriesTheFullStream() {
        decoder("c2.android.avc.decoder", soft = true)
        var lag = 5000L
        // The lambda reads lag on every call, so each reading adds 5000 ms until the test sets lag
        // to 0.
        CamPlayer.testExtraLag = { lag }
        CamPlayer.testKeyRetryMs = 3000L
        val names = CopyOnWriteArrayList<String>()
        CamPlayer.testConfigureHook = { n, _ -> names.add(n) }
        val p = player("Entrée")
        p.play(DemoCam.url())
        // keyOnly is the last step of the fallback; names.last() and softDecoder confirm that the
        // switch to software came before it.
        until(30_000) { p.keyOnly }
        assertEquals("c2.android.avc.decoder", names.last())
        assertTrue(p.softDecoder)
        // The lag is gone: after the retry delay the full stream comes back, on a key frame.
        lag = 0L
        // With no lag, after the 3 s key retry the full stream is tried again and stays.
        until(10_000) { !p.keyOnly }
        assertTrue(Diag.text().contains("Entrée — nouvel essai du direct complet"))
        p.release()
    }

    /** A camera on 127.0.0.1 whose H.264 stream is [w]×[h]: SPS, PPS and a key frame, 12 times a second. */
    private class BigCam(w: Int, h: Int) {
        /**
         * Port 0 lets the system choose a free port; backlog 4, bound to loopback only.
         */
        private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
        val url = "rtsp://127.0.0.1:${server.localPort}/main"
        /**
         * Sizes are given in 16-pixel macroblocks: 2560×1440 gives 160×90.
         */
        private val sps = sps(w / 16, h / 16)
        private val pps = byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
        private val idr = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x00, 0x33)

        init {
            // Accepts connections until accept() throws; each client is served on its own daemon
            // thread, and any error there is swallowed.
            thread(isDaemon = true) {
                while (true) {
                    val s = try { server.accept() } catch (_: Exception) { break }
                    thread(isDaemon = true) { runCatching { serve(s) } }
                }
            }
        }

        private fun serve(s: Socket) = s.use {
            // ISO-8859-1 maps each byte to one char, so header lines read exactly as sent.
            val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val out = s.getOutputStream()
            val b64 = { b: ByteArray -> java.util.Base64.getEncoder().encodeToString(b) }
            // SPS and PPS go in sprop-parameter-sets, each base64-encoded and joined by a comma;
            // the SDP is all ASCII, so sdp.length equals its byte count in Content-Length.
            val sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=t\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\n" +
                "a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;sprop-parameter-sets=${b64(sps)},${b64(pps)}\r\n" +
                "a=control:trackID=0\r\n"
            while (true) {
                val first = r.readLine() ?: return
                if (first.isEmpty()) continue
                var cseq = ""
                // Reads headers up to the blank line and keeps only CSeq, which is echoed back.
                while (true) {
                    val l = r.readLine() ?: return
                    if (l.isEmpty()) break
                    if (l.startsWith("CSeq", true)) cseq = l.substringAfter(':').trim()
                }
                val m = first.substringBefore(' ')
                // Every request gets 200 OK; SETUP always answers interleaved TCP on channels 0-1,
                // and methods not listed, PLAY among them, get only the session header.
                val head = when (m) {
                    "DESCRIBE" -> "Content-Type: application/sdp\r\nContent-Base: $url/\r\nContent-Length: ${sdp.length}\r\n"
                    "SETUP" -> "Session: 1234;timeout=60\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n"
                    "OPTIONS" -> "Public: OPTIONS, DESCRIBE, SETUP, PLAY\r\n"
                    else -> "Session: 1234\r\n"
                }
                out.write("RTSP/1.0 200 OK\r\nCSeq: $cseq\r\n$head\r\n${if (m == "DESCRIBE") sdp else ""}".toByteArray())
                out.flush()
                // Only PLAY starts sending, and after it the loop never goes back to reading
                // requests.
                if (m != "PLAY") continue
                var seq = 0
                var ts = 0L
                while (true) {
                    // Each picture is three packets, SPS, PPS and IDR, with the marker only on the
                    // IDR so that it closes the access unit.
                    for ((k, nal) in listOf(sps, pps, idr).withIndex()) out.write(rtp(seq++, ts, k == 2, nal))
                    out.flush()
                    // 7500 ticks of the 90 kHz clock per picture and about 83 ms of sleep give
                    // 90000 / 7500 = 12 pictures a second.
                    ts += 7500
                    Thread.sleep(83)
                }
            }
        }

        /** `$ 0 length`, then the RTP header (payload type 96) and one whole NAL unit. */
        private fun rtp(seq: Int, ts: Long, marker: Boolean, nal: ByteArray): ByteArray {
            // n is the 12-byte RTP header plus the NAL; it goes big-endian into the two bytes
            // after '$' and channel 0.
            val n = 12 + nal.size
            // 0x80 is RTP version 2 with no padding, extension or CSRC; the next byte is the
            // marker bit over payload type 96; the sequence takes its low 16 bits, the timestamp
            // its low 32, and the SSRC is fixed at 1.
            return byteArrayOf('$'.code.toByte(), 0, (n shr 8).toByte(), n.toByte(), 0x80.toByte(),
                ((if (marker) 0x80 else 0) or 96).toByte(), (seq shr 8).toByte(), seq.toByte(),
                (ts shr 24).toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte(), 0, 0, 0, 1) + nal
        }

        /** Baseline SPS of [mbW]×[mbH] macroblocks, no cropping, no VUI. */
        private fun sps(mbW: Int, mbH: Int): ByteArray {
            val bits = StringBuilder()
            // u writes v as n bits, most significant first, as '0' and '1' characters.
            fun u(v: Int, n: Int) { for (i in n - 1 downTo 0) bits.append((v shr i) and 1) }
            // Exp-Golomb code: for v = 2, v + 1 = 3 takes n = 2 bits, so one 0 is written, then
            // 11, giving 011.
            fun ue(v: Int) { val n = 32 - Integer.numberOfLeadingZeros(v + 1); u(0, n - 1); u(v + 1, n) }
            // profile_idc 66 (Baseline), a constraint flags byte of 0xC0, then level_idc 40.
            u(66, 8); u(0xC0, 8); u(40, 8)
            // SPS id 0, log2_max_frame_num_minus4 0, pic_order_cnt_type 2 (no further order
            // fields), one reference frame, no gaps in frame_num.
            ue(0); ue(0); ue(2); ue(1); u(0, 1)
            // Width and height in macroblocks minus one, so 159 and 89 for 2560×1440.
            ue(mbW - 1); ue(mbH - 1)
            // frame_mbs_only and direct_8x8_inference set, no cropping, no VUI, then the RBSP stop
            // bit.
            u(1, 1); u(1, 1); u(0, 1); u(0, 1); u(1, 1)
            // Pads with zeros to a whole byte after the stop bit.
            while (bits.length % 8 != 0) bits.append('0')
            // 0x67 is the NAL header byte (type 7), followed by the bits packed 8 per byte.
            return byteArrayOf(0x67) + ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        }
    }
}
