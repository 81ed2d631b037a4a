package com.pelvitra.camview.standin

import android.content.Context
import android.os.Looper
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DeviceProbe
import com.pelvitra.camview.Recordings
import com.pelvitra.camview.cap.StreamTuner
import com.pelvitra.camview.events.Brandless
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.stubs.CameraStandIn
import com.pelvitra.camview.stubs.CameraStandIn.Make
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DeviceProbe, EventEngine, Recordings, StreamTuner and Brandless against the stand-in camera of each make. */
@RunWith(RobolectricTestRunner::class)
class BrandsStandInTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val stands = ArrayList<CameraStandIn>()
    private val brandOf = mapOf(Make.HIKVISION to Brand.HIKVISION, Make.DAHUA to Brand.DAHUA, Make.ONVIF to Brand.CUSTOM)
    /**
     * Read when the test instance is built, so close() can restore it after
     * recordingSearchReadsTheCardPageByPage switches to UTC.
     */
    private val tz = TimeZone.getDefault()

    private fun stand(make: Make, channels: Int = 1) = CameraStandIn(make, 0, "admin", "s3cret", channels = channels).also { stands += it }
    private fun cam(s: CameraStandIn) = Camera(name = s.model, brand = brandOf.getValue(s.make), host = "127.0.0.1",
        port = s.rtspPort, username = "admin", password = "s3cret", httpPort = s.httpPort)

    @After fun close() { stands.forEach { it.close() }; TimeZone.setDefault(tz) }

    @Test
    fun deviceProbeRecognisesEachMake() {
        for (make in Make.values()) {
            val s = stand(make)
            // The brand argument is null here, so the probe has to tell the make apart by itself;
            // recordersGiveTheirChannelsAndNames passes the brand instead.
            val info = DeviceProbe.probe("127.0.0.1", s.httpPort, "admin", "s3cret", null)
            assertEquals(brandOf[make], info.brand)
            assertTrue(info.model, info.model.endsWith(s.model))
            assertEquals(1, info.channels)
        }
        val onvif = stands.first { it.make == Make.ONVIF }
        // For ONVIF the probe must also list the streams: one pair, rtspUri(1, 1) first and
        // rtspUri(1, 2) second.
        assertEquals(listOf(onvif.rtspUri(1, 1) to onvif.rtspUri(1, 2)),
            DeviceProbe.probe("127.0.0.1", onvif.httpPort, "admin", "s3cret", null).streams)
    }

    @Test
    fun recordersGiveTheirChannelsAndNames() {
        val hik = DeviceProbe.probe("127.0.0.1", stand(Make.HIKVISION, 4).httpPort, "admin", "s3cret", Brand.HIKVISION)
        assertTrue(hik.isRecorder)
        assertEquals(listOf(1, 2, 3, 4), hik.chList)
        val dahua = DeviceProbe.probe("127.0.0.1", stand(Make.DAHUA, 4).httpPort, "admin", "s3cret", Brand.DAHUA)
        assertTrue(dahua.isRecorder)
        assertEquals(4, dahua.channels)
        assertEquals("Cam 2", dahua.names[2])
    }

    /**
     * The test passes only if probe throws AuthException for the wrong password.
     */
    @Test(expected = DeviceProbe.AuthException::class)
    fun wrongPasswordIsAnAuthException() {
        DeviceProbe.probe("127.0.0.1", stand(Make.HIKVISION).httpPort, "admin", "nope", null)
    }

    @Test
    fun triggeredEventsReachEveryMakesStreamAndSnapshotsAreJpegs() {
        val cams = Make.values().map { cam(stand(it)) }
        val got = LinkedBlockingQueue<Pair<String, EvKind>>()
        // A blocking queue lets the test thread wait on poll with a timeout for the callback's
        // (camera name, kind) pairs.
        val engine = EventEngine(cams, { c, k, _ -> got += c.name to k })
        engine.start()
        try {
            val until = System.currentTimeMillis() + 15_000
            // Waits until every status line contains "connecté", or 15 s, so events are fired only
            // once each stream reports connected.
            while (engine.statusLines().any { "connecté" !in it } && System.currentTimeMillis() < until) Thread.sleep(100)
            for (s in stands) URL("http://127.0.0.1:${s.httpPort}/standin/event?type=human").readText()
            // Three polls of up to 15 s each; a timeout gives null, which mapNotNull drops, so a
            // missing event shows up as a smaller set.
            val seen = (1..3).mapNotNull { got.poll(15, TimeUnit.SECONDS) }.toSet()
            assertEquals(stands.map { it.model to EvKind.PERSON }.toSet(), seen)
            // snapshot must return bytes that ImageIO decodes; a null image or a null snapshot
            // fails the test.
            for (c in cams) assertNotNull(c.name, ImageIO.read(engine.snapshot(c)!!.inputStream()))
        } finally { engine.stop() }
    }

    @Test
    fun recordingSearchReadsTheCardPageByPage() {
        // With UTC as default, the day start computed below from epoch milliseconds is also local
        // midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val s = stand(Make.HIKVISION, 2)
        // Integer division floors to whole days; at 1.5 days past epoch (129_600_000 ms) this
        // gives (1 - 1) × 86_400_000 = 0, the start of yesterday, a day already over.
        val day = (System.currentTimeMillis() / 86_400_000 - 1) * 86_400_000
        s.recordings.clear()
        // 60 ten-minute pieces on channel 1 (two pages), one on channel 2.
        for (i in 0 until 60) s.recordings += CameraStandIn.Rec(1, day + i * 1_200_000L, day + i * 1_200_000L + 600_000)
        // The expected count of 60 below means this channel 2 piece must not appear in the result.
        s.recordings += CameraStandIn.Rec(2, day, day + 3_600_000)
        var segs: List<Recordings.Seg>? = null
        Recordings.load(ctx, cam(s), day) { segs = it }
        val until = System.currentTimeMillis() + 10_000
        // Robolectric runs main-looper tasks only when the looper is idled, so each turn idles it
        // until the callback sets segs or 10 s pass.
        while (segs == null && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(60, segs!!.size)
        // The last start comes from the second page, so this checks both pages were read and kept
        // in order.
        assertEquals(day + 59 * 1_200_000L, segs!!.last().start)
    }

    @Test
    fun streamTunerWritesWhatItReadsBackAndStorageIsRead() {
        val cams = Make.values().map { cam(stand(it)) }
        // Scans all three cameras, then applies a rate of 10 to what the scan found.
        val r = StreamTuner.apply(ctx, StreamTuner.scan(ctx, cams), 10)
        assertEquals(listOf(3, 0), listOf(r.ok, r.failed))
        // On Dahua the rate is checked on encoder(1, 3), on the others on encoder(1, 2).
        assertEquals(listOf(10, 10, 10), stands.map { s -> if (s.make == Make.DAHUA) s.encoder(1, 3).fps else s.encoder(1, 2).fps })
        assertEquals(listOf(null, "OK · 11 Go libres / 32 Go", "OK · 11 Go libres / 32 Go"), cams.map { Brandless.storage(it) })
    }

    @Test
    fun dahuaSecondSubstreamIsNotedAndUndoRestoresEachStream() {
        val s = stand(Make.DAHUA)
        // Saved first, because the scan reads cameras from CameraStore and the sub2 flag is
        // checked there.
        CameraStore.save(ctx, listOf(cam(s)))
        fun streams() = listOf(s.encoder(1, 2), s.encoder(1, 3)).map { it.fps to it.gop }
        val before = streams()
        StreamTuner.apply(ctx, StreamTuner.scan(ctx, CameraStore.load(ctx)), 6)
        assertTrue(CameraStore.load(ctx).single().sub2)
        // Both frame rate and key-frame interval of the second sub-stream become 6.
        assertEquals(6 to 6, streams()[1])
        StreamTuner.restore(ctx)
        // The normal sub-stream is untouched; the second gets its rate back (key frame at most the rate).
        assertEquals(before[0], streams()[0])
        // Only the rate is compared, since the existing note allows the key-frame interval to
        // differ.
        assertEquals(before[1].first, streams()[1].first)
        // Restoring clears the sub2 flag again.
        assertFalse(CameraStore.load(ctx).single().sub2)
    }
}
