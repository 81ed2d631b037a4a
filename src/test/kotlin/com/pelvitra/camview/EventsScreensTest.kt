/*
 * Drives the events list and the clip player under Robolectric on a 960×540 dp layout. The helpers
 * walk the whole view tree from a window's decor view, so tests find buttons by their translated
 * text, dialog choices by content description and event rows by a Long tag that holds the event
 * id. Before each test, reset() clears CrashGuard and the event log. The first test covers the
 * list with its thumbnail, live arrival of events, filters by kind and camera, marking as seen and
 * clearing; the second opens an event's clip and plays it to the end with a fake decoder.
 */
package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The events list (EventsActivity) and the clip player (ClipPlayerActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class EventsScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun reset() { CrashGuard.testReset(); EventLog.clear(ctx) }

    /**
     * Depth-first with each parent before its children, so results keep the tree's order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun views(a: Activity) = views(a.window.decorView)
    private fun texts(a: Activity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }
    private fun click(a: Activity, label: String) = views(a).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()
    /**
     * Searches the most recent dialog for the item whose content description equals the label.
     */
    private fun pick(label: String) = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .first { it.contentDescription == label }.performClick()
    /**
     * Any view tagged with a Long counts as an event row, in tree order.
     */
    private fun rows(a: Activity) = views(a).mapNotNull { it.tag as? Long }

    @Test
    fun listShowsEventsWithThumbsFiltersByKindAndCameraMarksSeenAndClears() {
        val door = Camera(name = "Entrée", brand = Brand.CUSTOM)
        val yard = Camera(name = "Jardin", brand = Brand.CUSTOM)
        CameraStore.update(ctx) { it += door; it += yard }
        val person = EventLog.add(ctx, door.id, door.name, EvKind.PERSON)
        EventLog.setThumb(ctx, person.id, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))
        val car = EventLog.add(ctx, yard.id, yard.name, EvKind.VEHICLE)
        val a = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        // Newest first: the car was added after the person.
        assertEquals(listOf(car.id, person.id), rows(a))
        val line = EventLog.add(ctx, yard.id, yard.name, EvKind.LINE)   // arrives while the list is shown
        // The list shows the new event only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(line.id, car.id, person.id), rows(a))
        val row = views(a).first { it.tag == person.id }
        // The row's only image has a drawable, the thumbnail set on the person event.
        assertNotNull(views(row).filterIsInstance<ImageView>().single().drawable)

        click(a, L.t("Mouvement"))        // every kind that is not a person, vehicle or animal
        assertEquals(listOf(line.id), rows(a))
        // Sets the kind filter back to all, then opens the camera chooser, whose label shows the
        // current choice.
        click(a, L.t("Toutes"))
        click(a, "${L.t("Caméra")} : ${L.t("Toutes")}")
        pick("Entrée")
        // Only Entrée's person event remains.
        assertEquals(listOf(person.id), rows(a))

        click(a, L.t("Tout marquer comme vu"))
        assertEquals(0, EventLog.unseen(ctx))
        // Clearing asks for confirmation in a dialog, confirmed by the same label.
        click(a, L.t("Tout effacer"))
        pick(L.t("Tout effacer"))
        assertTrue(EventLog.all(ctx).isEmpty())
        assertTrue(rows(a).isEmpty())
        // With no rows left, the empty-list text is shown.
        assertTrue(L.t("Aucune détection récente") in texts(a))
    }

    @Test
    fun eventOpensItsClipWhichPlaysInClipPlayerActivity() {
        val gate = Camera(name = "Portail", brand = Brand.CUSTOM)   // no playback in the camera
        CameraStore.update(ctx) { it += gate }
        val e = EventLog.add(ctx, gate.id, gate.name, EvKind.PERSON)
        // The file is 3000 zero bytes; playback reads the track registered with
        // ShadowMediaExtractor for this path.
        val clip = File(Clips.dir(ctx), "${e.id}.mp4").apply { writeBytes(ByteArray(3000)) }
        EventLog.setClip(ctx, e.id, clip.name)
        val list = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        views(list).first { it.tag == e.id }.performClick()
        // The click starts ClipPlayerActivity with the clip's file name in the "name" extra.
        val open = shadowOf(list).nextStartedActivity
        assertEquals(ClipPlayerActivity::class.java.name, open.component!!.className)
        assertEquals(clip.name, open.getStringExtra("name"))
        // Opening the event also marks it as seen.
        assertTrue(EventLog.all(ctx).single().seen)

        // The host has no video decoder: one H.264 track of three samples, decoded by a copy.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.absolutePath),
            MediaFormat.createVideoFormat("video/avc", 640, 360), ByteArray(3000))
        // 1024-byte buffers; the decoder copies each sample unchanged.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024) { i, o -> o.put(i) })
        // The activity is built from the very intent the list started, extras included.
        val p = Robolectric.buildActivity(ClipPlayerActivity::class.java, open).setup().get()
        assertTrue(open.getStringExtra("title")!! in texts(p))
        // Giving the view its surface lets playback start.
        assertTrue(views(p).filterIsInstance<VideoTextureView>().single().testFeed())
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s of real time, running the looper every 20 ms, until the end-of-clip
        // text appears.
        while (L.t("Fin — OK pour revoir") !in texts(p) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(L.t("Fin — OK pour revoir") in texts(p))
    }
}
