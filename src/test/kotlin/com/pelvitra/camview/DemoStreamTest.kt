/*
 * Runs the RTSP client, the stream probe, the health check and the path finder against DemoCam's
 * local server. demoCameraIsPlayedInOrder follows RtspClient through its stages, the announced
 * track, the play range and its first 14 access units. The other tests check what StreamProbe,
 * HealthStore and RtspPathFinder return for the demo streams, and for HealthStore also for a port
 * with nothing listening.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.HealthStore
import com.pelvitra.camview.profile.StreamProbe
import com.pelvitra.camview.rtsp.Codec
import com.pelvitra.camview.rtsp.RtspClient
import com.pelvitra.camview.rtsp.RtspListener
import com.pelvitra.camview.rtsp.RtspPathFinder
import com.pelvitra.camview.rtsp.Sps
import com.pelvitra.camview.rtsp.VideoTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

/** The RTSP jobs against DemoCam's own server on 127.0.0.1, fed by the shipped clips. */
@RunWith(RobolectricTestRunner::class)
class DemoStreamTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun demoCameraIsPlayedInOrder() {
        val cam = DemoCam.add(ctx)
        // After add(), the store holds four demo cameras.
        assertEquals(4, CameraStore.load(ctx).count { DemoCam.isDemo(it) })
        val url = cam.url(false)
        val client = RtspClient(url)
        var seen: VideoTrack? = null
        val stages = ArrayList<String>()
        var range: String? = null
        val aus = ArrayList<Pair<List<Int>, Long>>()
        client.run(object : RtspListener {
            override fun onStage(stage: String) { stages += stage }
            override fun onTrack(track: VideoTrack) { seen = track }
            override fun onPlayRange(asked: String, answered: String?) { range = asked }
            override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {
                aus += nalTypes.toList() to rtpTimestamp
                // Closing from inside the callback ends run() without an error.
                if (aus.size == 14) client.close()
            }
        })
        val t = seen!!
        assertEquals(Codec.H264, t.codec)
        assertEquals("$url/trackID=0", t.control)
        assertEquals(640 to 360, Sps.size(t.codec, t.sdpParams[0]))
        // Stages come in this order; the first names only host and port, the text between // and
        // the next /.
        assertEquals(listOf("connexion à " + url.substringAfter("//").substringBefore('/'), "négociation RTSP",
            "flux H.264 annoncé, préparation", "attente des premières données vidéo"), stages)
        // PLAY asks from time zero with an open end.
        assertEquals("npt=0.000-", range)
        // 12 fps on the 90 kHz clock; the clip's IDRs come every 12 pictures, SPS/PPS in band.
        assertEquals((0 until 14).map { it * 7500L }, aus.map { it.second })
        // Only the 1st and 13th access units hold an IDR (type 5), 12 pictures apart.
        assertEquals(listOf(0, 12), aus.indices.filter { 5 in aus[it].first })
        // The first access unit carries SPS and PPS in band along with the IDR.
        assertTrue(aus[0].first.containsAll(listOf(7, 8, 5)))
    }

    @Test
    fun streamProbeReportsCodecSizeAndRate() {
        val r = StreamProbe.probe(DemoCam.add(ctx).url(true))
        assertTrue(r.error, r.ok)
        assertEquals("H.264", r.codec)
        assertEquals(640 to 360, r.w to r.h)
        assertEquals(12.0, r.fps, 0.5)
        // An IDR every 12 pictures at 12 fps gives a group of one second.
        assertEquals(1000L, r.gopMs)
    }

    @Test
    fun healthStoreSeesTheStreamOnlineAndAClosedPortOffline() {
        DemoCam.init(ctx)
        val live = Camera(name = "Jardin", brand = Brand.CUSTOM, username = "", customUrl = DemoCam.url("${DemoCam.MARK}/jardin"))
        assertTrue(HealthStore.probe(live, deep = true))
        assertTrue(HealthStore.states[live.id]!!.online)
        assertNull(HealthStore.states[live.id]!!.problem)

        // Binding port 0 and then closing the socket leaves a port number with nothing listening
        // on it.
        val closed = ServerSocket(0).use { it.localPort }
        // A new id keeps this camera's state apart from the live one in HealthStore.states.
        val dead = live.copy(id = "dead", customUrl = "rtsp://127.0.0.1:$closed/demo/jardin")
        assertFalse(HealthStore.probe(dead, deep = true))
        assertFalse(HealthStore.states["dead"]!!.online)
    }

    @Test
    fun pathFinderFindsTheDemoServerPath() {
        DemoCam.init(ctx)
        val found = RtspPathFinder.find("127.0.0.1", DemoCam.port(), "", "", maxCh = 2)
        assertNotNull(found)
        // The demo server answers every path, so the first template wins with both streams.
        assertEquals(RtspPathFinder.TEMPLATES[0], found!!.tpl)
        assertEquals(2, found.streams.size)
        assertTrue(found.streams.all { it.second != null })
    }
}
