package com.pelvitra.camview

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.pelvitra.camview.MosaicTest.Companion.idle
import com.pelvitra.camview.MosaicTest.Companion.pick
import com.pelvitra.camview.host.Host
import com.pelvitra.camview.stubs.CameraStandIn
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** One camera full screen: the demo cameras, and the stand-in camera for PTZ. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so close can pause, stop and destroy the screen a test opened; it stays null when a
     * test never calls open.
     */
    private var screen: ActivityController<PlayerActivity>? = null
    private var standIn: CameraStandIn? = null

    @After
    fun close() {
        screen?.pause()?.stop()?.destroy(); idle()
        standIn?.close()
        VideoTextureView.testForceTexture = false
    }

    /**
     * setup runs the activity through create, start and resume; the "index" extra picks the stored
     * camera, so open(1) starts on the second one.
     */
    private fun open(index: Int): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("index", index))
            .setup().also { screen = it }.get().also { idle() }

    /**
     * A full press: down then up, then the looper is turned so the handlers' posted work is done
     * before the test checks anything.
     */
    private fun key(a: PlayerActivity, code: Int) {
        a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /** Turns the main looper until [ok] holds (replies of the stand-in come on other threads). */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        // Checked once more after the loop so that a timeout fails the test instead of returning
        // quietly.
        assertTrue(ok())
    }

    @Test
    fun opensOnTheCameraAndArrowsGoToTheNext() {
        DemoCam.add(app)
        val cams = CameraStore.load(app)
        // cams[2] is read below, so the demo set must hold at least three cameras.
        val a = open(1)
        assertEquals(cams[1].id, a.cam.id)
        // The camera on screen is also the one the alert service records as watched.
        assertEquals(cams[1].id, com.pelvitra.camview.events.AlertService.watchingCamId)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(cams[2].id, a.cam.id)
        assertTrue(a.findViewById<TextView>(R.id.title).text.contains(cams[2].name))
    }

    @Test
    fun zoneChosenInTheListKeepsItsCameras() {
        DemoCam.add(app)
        // Cameras 0 and 1 go to "Zone nord" and the rest to "Zone sud".
        CameraStore.update(app) { l -> l.forEachIndexed { i, c -> c.zone = if (i < 2) "Zone nord" else "Zone sud" } }
        val cams = CameraStore.load(app)
        val a = open(0)
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        pick("Groupe de caméras")
        pick("Zone sud")
        assertEquals("Zone sud", CameraStore.zone(app))
        // Picking "Zone sud" saves the zone and cuts the screen's list to cameras 2 and up; camera
        // 0 is not in that zone, so the screen moves to cams[2].
        assertEquals(cams.drop(2).map { it.id }, a.cameras.map { it.id })
        assertEquals(cams[2].id, a.cam.id)
    }

    @Test
    fun photoTakenIsSeenInTheGallery() {
        // The box's H.264 decoder and its compositor, which gives the video view its surface.
        Host.registerAvc()
        Host.textures()
        DemoCam.add(app)
        val a = open(0)
        // Surfaces are fed on each turn of the wait; the placeholder is gone only once video
        // shows.
        waitFor { Host.feedSurfaces(a.window.decorView); a.placeholder.visibility == View.GONE }
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        pick("Capture")
        // single fails unless exactly one capture was written.
        val f = Captures.list(app).single()
        val g = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // The gallery must show exactly one view with that capture's title.
        val shown = ArrayList<View>().also { g.window.decorView.findViewsWithText(it, Captures.title(f), View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, shown.size)
    }

    @Test
    fun ptzMovesTheStandInAndRecallsItsPreset() {
        val s = CameraStandIn(CameraStandIn.Make.ONVIF, 0, "admin", "s3cret").also { standIn = it }
        val head = s.ptz.getValue(1)
        synchronized(head) { head.presets["7"] = "Poste 7" to floatArrayOf(-0.5f, 0.25f, 0f) }
        CameraStore.update(app) {
            it.add(Camera(name = "Cour", brand = Brand.CUSTOM, host = "127.0.0.1", httpPort = s.httpPort,
                username = "admin", password = "s3cret", customUrl = s.rtspUri(1, 1)))
        }
        val a = open(0)
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        pick("Mode PTZ")
        // The PTZ hint in the message view shows that PTZ mode is on.
        waitFor { a.findViewById<TextView>(R.id.message).text.toString() == L.t("◀ ▶ ▲ ▼ : orienter     OK : zoom     Retour : vitesse et positions") }
        // Only the down event is sent here: the head keeps turning while the key is held, until
        // the up event below.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Waits until the head's first coordinate passes 0.05, which shows it moved right.
        waitFor { head.position()[0] > 0.05f }
        a.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Retour : the camera's positions; OK on « Poste 7 » takes the head there.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        pick("Poste 7")
        // Picking the preset must bring the head to exactly (-0.5, 0.25), and the screen's note
        // shows its name.
        waitFor { head.position().let { it[0] == -0.5f && it[1] == 0.25f } }
        assertEquals("Poste 7", a.note)
    }
}
