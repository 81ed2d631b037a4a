/*
 * Drives the camera mosaic, MainActivity, on a TV configuration with demo cameras, the way the
 * remote does: layouts, paging, frozen tiles, saved views, moving tiles, tile menus and alert
 * takeover. Each test stores a layout before open builds the screen. It then reads
 * MainActivity.live, keyed « cam:<id> », to see which cameras have tiles and players. pick works
 * the dialogs: it finds a clickable row on the dialog on top by its translated text, clicks it,
 * then idles the main looper so the screen has settled before the next check. close ends every
 * opened screen and puts French back.
 */
package com.pelvitra.camview

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The mosaic of demo cameras, driven as the remote drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MosaicTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var cams: List<Camera>
    private val screens = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun demoCameras() {
        // Stores the demo cameras; the tests use the first four by index.
        DemoCam.add(app)
        // Read back from the store so the tests compare against the cameras as saved.
        cams = CameraStore.load(app)
        // Four videos live at once (the setting), and the one-time move to AUTO done.
        AppSettings.load(app).apply { maxLive = 4 }.save(app)
        CameraStore.layout(app)
    }

    private fun open(layout: MosaicLayout): MainActivity {
        // Written before the activity is built, so the screen opens on this layout.
        CameraStore.setLayout(app, layout)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }.get().also { idle() }
    }

    /**
     * Only keys with the « cam: » prefix count, and the prefix is cut off to leave camera ids.
     */
    private fun shownIds(a: MainActivity) = a.live.keys.filter { it.startsWith("cam:") }.map { it.removePrefix("cam:") }.toSet()

    @After
    fun close() { screens.forEach { it.pause().stop().destroy() }; idle(); L.set("fr") }

    @Test
    fun fourDemoCamerasFillTheFourView() {
        val a = open(MosaicLayout.L4)
        // With four cameras and four live videos allowed, every camera gets a tile with a player.
        assertEquals(cams.map { it.id }.toSet(), shownIds(a))
        assertTrue(a.live.values.all { it.player != null })
        // The alert service must know exactly which cameras are on screen.
        assertEquals(shownIds(a), com.pelvitra.camview.events.AlertService.visibleCamIds)
    }

    @Test
    fun theMosaicStartedFirstCountsAsShown() {
        // As the kiosk alias starts it: no screen has installed the player guard before it.
        PlayerGuard::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        PlayerGuard.visible = 0
        open(MosaicLayout.L4)
        // Opening the mosaic alone must count as one visible screen.
        assertEquals(1, PlayerGuard.visible)
    }

    @Test
    fun nextPageShowsTheCamerasLeft() {
        // Two more cameras make six, so L4 needs a second page for the last two.
        CameraStore.update(app) { l ->
            l.add(Camera(name = "Cinq", brand = Brand.CUSTOM, customUrl = DemoCam.MARK + "/jardin"))
            l.add(Camera(name = "Six", brand = Brand.CUSTOM, customUrl = DemoCam.MARK + "/garage"))
        }
        val all = CameraStore.load(app)
        val a = open(MosaicLayout.L4)
        assertEquals(all.take(4).map { it.id }.toSet(), shownIds(a))
        // CHANNEL_UP turns to page 1, counting from 0, which shows cameras five and six.
        a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals(1, a.page)
        assertEquals(all.drop(4).map { it.id }.toSet(), shownIds(a))
    }

    @Test
    fun frozenTileShowsTheCamerasSnapshot() {
        com.pelvitra.camview.stubs.CameraStandIn(com.pelvitra.camview.stubs.CameraStandIn.Make.HIKVISION, 0, "admin", "s3cret").use { s ->
            val cam = Camera(name = "Cour", brand = Brand.HIKVISION, host = "127.0.0.1", httpPort = s.httpPort, password = "s3cret")
            CameraStore.update(app) { it.add(cam) }
            // Four videos live: the fifth camera is in frozen view, its snapshot fetched over HTTP.
            val t = open(MosaicLayout.L9).live.getValue("cam:${cam.id}")
            // No player here, since the four demo cameras take all four live slots.
            assertEquals(null, t.player)
            val end = System.currentTimeMillis() + 10_000
            // Polls up to 10 s of wall time, idling the looper every 20 ms, for the fetched image.
            while (t.snapView.drawable == null && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
            // The drawable must be the decoded snapshot, 640 pixels wide.
            assertEquals(640, t.snapView.drawable?.intrinsicWidth)
        }
    }

    @Test
    fun layoutChangedThenSavedViewRecalled() {
        val a = open(MosaicLayout.L4)
        // The layout button opens the view menu.
        a.findViewById<View>(R.id.btn_layout).performClick()
        pick(L.t("Vue") + " 3×3")
        assertEquals(MosaicLayout.L9, CameraStore.layout(app))
        // Saved as « Jour », then the 1-camera view, then « Jour » recalled.
        a.findViewById<View>(R.id.btn_layout).performClick(); pick("Vues enregistrées")
        // Picking « Jour » then « Enregistrer la vue actuelle » stores the current 3×3 view under
        // that name.
        pick(L.t("Jour")); pick("Enregistrer la vue actuelle")
        // Closes the dialog still on top before the next menu opens.
        ShadowDialog.getLatestDialog().dismiss()
        a.findViewById<View>(R.id.btn_layout).performClick(); pick(L.t("Vue") + " 1")
        // The 1-camera view holds a single tile.
        assertEquals(1, a.live.size)
        a.findViewById<View>(R.id.btn_layout).performClick(); pick("Vues enregistrées")
        pick(L.t("Jour")); pick("Appliquer")
        assertEquals(MosaicLayout.L9, CameraStore.layout(app))
        // Recalling « Jour » restores 3×3 with four tiles, one for each camera.
        assertEquals(4, a.live.size)
    }

    @Test
    fun tileMovedThenCameraPutInTheBigCell() {
        val a = open(MosaicLayout.L6)
        // cells[0] of L6 is the big cell that « Mettre en grande case » fills.
        val big = MosaicLayout.L6.cells[0]
        // Move mode on the third camera, then a click on the fourth camera's tile, swaps the two
        // in stored order.
        a.live["cam:${cams[2].id}"]!!.root.performLongClick(); pick("Déplacer")
        a.live["cam:${cams[3].id}"]!!.root.performClick()
        assertEquals(listOf(cams[0], cams[1], cams[3], cams[2]).map { it.id }, CameraStore.load(app).map { it.id })
        a.live["cam:${cams[1].id}"]!!.root.performLongClick(); pick("Mettre en grande case")
        // Identity comparison on the cell finds the tile that now sits in the big cell.
        assertEquals(cams[1].id, a.live.values.first { it.cell === big }.cam?.id)
    }

    @Test
    fun cameraDeletedAndAnotherDisabledFromTheMenu() {
        val a = open(MosaicLayout.L4)
        // Each menu choice asks for confirmation, so pick runs twice.
        a.live["cam:${cams[0].id}"]!!.root.performLongClick(); pick("Supprimer"); pick("Supprimer définitivement")
        a.live["cam:${cams[1].id}"]!!.root.performLongClick(); pick("Désactiver"); pick("Désactiver")
        assertFalse(CameraStore.load(app).any { it.id == cams[0].id })
        assertFalse(CameraStore.load(app).first { it.id == cams[1].id }.enabled)
        // Only the last two cameras keep their tiles.
        assertEquals(cams.drop(2).map { it.id }.toSet(), shownIds(a))
    }

    @Test
    fun anUnreadableStoredEntryKeepsTheOtherCamerasWhenOneIsDisabled() {
        val prefs = app.getSharedPreferences("camview", android.content.Context.MODE_PRIVATE)
        // Appends the string « ? » to the stored JSON array, an entry that cannot be read as a
        // camera.
        prefs.edit().putString("cameras", org.json.JSONArray(prefs.getString("cameras", "[]")).put("?").toString()).commit()
        val a = open(MosaicLayout.L4)
        a.live["cam:${cams[1].id}"]!!.root.performLongClick(); pick("Désactiver"); pick("Désactiver")
        // The save that follows the disable keeps every readable camera, in the same order.
        assertEquals(cams.map { it.id }, CameraStore.load(app).map { it.id })
        assertFalse(CameraStore.load(app).first { it.id == cams[1].id }.enabled)
    }

    @Test
    fun anAlertInTheBigCellEndsWithoutStartingPlayersOnceTheMosaicIsLeft() {
        // The layout is set after the controller is built but before setup creates the activity.
        val c = Robolectric.buildActivity(MainActivity::class.java).also { CameraStore.setLayout(app, MosaicLayout.L6) }.setup()
        idle()
        // Calls the takeover hook the mosaic exposes; it must accept the fourth camera's person
        // alert.
        assertTrue(com.pelvitra.camview.events.AlertService.mosaicTakeover!!(cams[3].id, com.pelvitra.camview.events.EvKind.PERSON))
        idle()
        // The screen is paused and stopped before the takeover ends.
        c.pause().stop()
        // 31 s of looper time let the takeover end, and no tiles or players may come back while
        // the screen is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertTrue(c.get().live.isEmpty())
        c.destroy()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun theViewMenuOpensOnANarrowScreen() {
        // Even at the portrait phone size set on this method, the view menu opens.
        open(MosaicLayout.L4).findViewById<View>(R.id.btn_layout).performClick()
        pick(L.t("Vue") + " 3×3")
        assertEquals(MosaicLayout.L9, CameraStore.layout(app))
    }

    @Test
    fun aColdStartInEnglishGivesTheTileMenuAndMoveHintInEnglish() {
        // English is saved while L stays French; maxLive 2 leaves the fourth camera without live
        // video.
        AppSettings.load(app).apply { language = "en"; maxLive = 2 }.save(app)
        L.set("fr")
        val a = open(MosaicLayout.L4)
        // The frozen tile's status must already be in English.
        assertEquals("Still image", a.live.getValue("cam:${cams[3].id}").status.text.toString())
        a.live["cam:${cams[0].id}"]!!.root.performLongClick(); pick("Alerts: turn off")
        assertFalse(CameraStore.load(app).first { it.id == cams[0].id }.alerts)
        a.live["cam:${cams[1].id}"]!!.root.performLongClick(); pick("Move")
        // The move hint must be in English, spacing included.
        assertEquals("Move…  ◀ ▶: choose     OK confirm     Back: cancel", a.findViewById<TextView>(R.id.message).text.toString())
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** OK on the row of the dialog on top whose text starts with [fr], as shown (En.kt). */
        fun pick(fr: String) {
            // Labels are given in French and translated into the current language before the
            // search.
            val label = L.t(fr)
            val root = ShadowDialog.getLatestDialog().window!!.decorView
            // Content description is used before text, and leading ●, ○ and spaces are trimmed so
            // a marked row still compares by its label.
            fun text(v: View) = (v.contentDescription?.toString() ?: (v as? TextView)?.text?.toString())?.trimStart('●', '○', ' ')
            // The row that says exactly [label], else the first that starts with it.
            val row = find(root) { it.isClickable && text(it) == label }
                ?: find(root) { it.isClickable && text(it)?.startsWith(label) == true }
            // Fails with the label in the message when no row matches.
            assertNotNull("no row « $label »", row)
            row!!.performClick()
            idle()
        }

        private fun find(v: View, ok: (View) -> Boolean): View? {
            if (ok(v)) return v
            // Depth-first in child order, checking the view itself before its children and
            // returning the first match.
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), ok)?.let { return it }
            return null
        }
    }
}
