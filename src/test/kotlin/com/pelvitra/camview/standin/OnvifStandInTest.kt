package com.pelvitra.camview.standin

import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.Http
import com.pelvitra.camview.events.OnvifEvents
import com.pelvitra.camview.onvif.Onvif
import com.pelvitra.camview.onvif.OnvifException
import com.pelvitra.camview.rtsp.RtspClient
import com.pelvitra.camview.rtsp.RtspException
import com.pelvitra.camview.rtsp.RtspListener
import com.pelvitra.camview.rtsp.VideoTrack
import com.pelvitra.camview.stubs.CameraStandIn
import java.net.URL
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Onvif, as the app uses it, against the ONVIF stand-in camera. */
class OnvifStandInTest {
    private val cam = CameraStandIn(CameraStandIn.Make.ONVIF, 0, "admin", "s3cret")
    private fun onvif(pass: String = "s3cret") = Onvif("127.0.0.1", cam.httpPort, "admin", pass)

    @After fun close() = cam.close()

    @Test
    fun deviceProfilesStreamsAndSnapshot() {
        val o = onvif()
        assertEquals(Triple("Loopback", "LB-CAM1", cam.serial), o.deviceInfo())
        assertEquals(listOf(cam.rtspUri(1, 1) to cam.rtspUri(1, 2)), o.streamsBySource())
        assertEquals(1, o.sourceChannels()["VSC1"])
        // The snapshot URI needs the same credentials, and its bytes must decode as an image.
        assertNotNull(ImageIO.read(Http.get(o.snapshotUri()!!, "admin", "s3cret").inputStream()))
    }

    @Test
    fun streamUriPlaysTheClipBehindDigest() {
        // RtspClient takes its credentials from the user part of the URI.
        val uri = onvif().streamsBySource()[0].first.replace("rtsp://", "rtsp://admin:s3cret@")
        var aus = 0
        val c = RtspClient(uri)
        c.run(object : RtspListener {
            override fun onTrack(track: VideoTrack) {}
            // Closing on the third access unit must end run, so aus stays at 3 for the assertion
            // below.
            override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) { if (++aus == 3) c.close() }
        })
        assertEquals(3, aus)
        // A wrong password must raise RtspException with authFailed set, not some other error.
        val e = try { RtspClient(uri.replace("s3cret", "nope")).probe(); null } catch (e: RtspException) { e }
        assertTrue(e?.authFailed == true)
    }

    @Test
    fun wrongPasswordIsRefusedAfterDigestRetry() {
        // The failure message must contain "refusé"; the message is also the assertion's text.
        val e = try { onvif("nope").deviceInfo(); null } catch (e: OnvifException) { e }
        assertTrue(e?.message, e?.message?.contains("refusé") == true)
    }

    @Test
    fun ptzMovesAndPresetsStoreAndRecall() {
        // connect is called before any PTZ command.
        val o = onvif().apply { connect() }
        val head = cam.ptz.getValue(1)
        // Positive speed on the first two axes for about 300 ms, then stop; the bounds below are
        // loose to allow for timing.
        o.move(1f, 0.5f, 0f); Thread.sleep(300); o.stop()
        val here = head.position()
        assertTrue(here[0] > 0.1f && here[1] > 0.05f)
        // setPreset returns the preset token, here "1".
        assertEquals("1", o.setPreset("1", "Porte"))
        o.move(-1f, -1f, 0f); Thread.sleep(300); o.stop()
        assertTrue(head.position()[0] < here[0])
        o.gotoPreset(1)
        // gotoPreset must put the head back exactly where the preset was stored, with zero
        // tolerance.
        assertArrayEquals(here, head.position(), 0f)
        assertEquals(listOf("1" to "Porte"), o.presets())
    }

    @Test
    fun subEncoderWrittenIsReadBack() {
        val o = onvif()
        val e = o.subEncoder()!!
        assertEquals(25, e.fps)
        o.setEncoder(e, 10, 10)
        val back = onvif().subEncoder()!!
        assertEquals(10, back.fps); assertEquals(10, back.gov)
    }

    @Test
    fun triggeredEventReachesPullPoint() {
        // The subscription is made before the event is fired, so the event lands in the pull
        // point.
        val o = onvif().apply { subscribe() }
        URL("http://127.0.0.1:${cam.httpPort}/standin/event?type=line").readText()
        val msgs = OnvifEvents.parse(o.pull(5))
        assertEquals(EvKind.LINE, OnvifEvents.kindOf(msgs.single()))
        // Renew and unsubscribe are only checked not to throw.
        o.renew(); o.unsubscribe()
    }
}
