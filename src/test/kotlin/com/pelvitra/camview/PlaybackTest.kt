package com.pelvitra.camview

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEntry
import com.pelvitra.camview.rec.RecordingsActivity
import com.pelvitra.camview.stubs.CameraStandIn
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Playback from a recorder (the Hikvision stand-in with four channels), opened from an event. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlaybackTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Kept so tearDown can put the machine's time zone back.
     */
    private val tz = TimeZone.getDefault()
    private val nvr = CameraStandIn(CameraStandIn.Make.HIKVISION, 0, "admin", "s3cret", channels = 4)
    private val cam = Camera(name = "Portail", brand = Brand.HIKVISION, host = "127.0.0.1", port = nvr.rtspPort,
        username = "admin", password = "s3cret", httpPort = nvr.httpPort)
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    /**
     * Recordings is cleared so no earlier test's data is reused.
     */
    @Before fun setUp() { TimeZone.setDefault(TimeZone.getTimeZone("UTC")); CameraStore.save(ctx, listOf(cam)); Recordings.clear() }
    @After fun tearDown() { nvr.close(); TimeZone.setDefault(tz) }

    /**
     * Collects the text of every TextView, hidden or not, in tree order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun cell(a: PlaybackActivity, label: String): View {
        val found = ArrayList<View>()
        // findViewsWithText matches substrings and ignores case, so the exact-text filter keeps «
        // 10 » apart from « 10:29:50 » or « 14:05 ».
        a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        return found.single { (it as TextView).text == label }
    }
    /** The event opens the playback screen as the home screen's event list does. */
    private fun open(at: Long): PlaybackActivity {
        // The home activity is only constructed, never set up; it is the context whose launch gets
        // recorded.
        val home = Robolectric.buildActivity(HomeActivity::class.java).get()
        OpenEventAction(cam, home, EventEntry(1L, at, cam.id, cam.name, EvKind.PERSON))()
        val a = Robolectric.buildActivity(PlaybackActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val until = System.currentTimeMillis() + 10_000L
        // Polls up to 10 s of wall time for segs, the day's segment list from the recorder.
        while (a.segs == null && System.currentTimeMillis() < until) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        return a
    }

    @Test
    fun eventOpensTheRecorderAtItsTimeAlongTheRecordedMinutes() {
        // Start of yesterday, in UTC.
        val day = RecordingsActivity.dayStart(System.currentTimeMillis()) - 24 * hour
        nvr.recordings.clear()
        // Yesterday from 10:00 to 10:40 and from 14:00 to 14:20, both on channel 1.
        nvr.recordings += CameraStandIn.Rec(1, day + 10 * hour, day + 10 * hour + 40 * 60_000L)
        nvr.recordings += CameraStandIn.Rec(1, day + 14 * hour, day + 14 * hour + 20 * 60_000L)
        val a = open(day + 10 * hour + 30 * 60_000L)
        // An event at 10:30 starts playback 10 s earlier, at 10:29:50.
        assertEquals(day + 10 * hour + 29 * 60_000L + 50_000L, a.position)
        assertTrue(texts(a.window.decorView).any { it.endsWith(L.t("hier") + " 10:29:50") })

        // Back shows the strip at the hour being played, with the minutes the recorder reports.
        @Suppress("DEPRECATION") a.onBackPressed()
        // The focused hour cell is the hour being played.
        assertTrue(cell(a, "10").isFocused)
        assertEquals(L.f("%d min enregistrées", 40), a.info.text)
        cell(a, "14").requestFocus(); assertEquals(L.f("%d min enregistrées", 20), a.info.text)
        // An hour without recordings says nothing was recorded.
        cell(a, "12").requestFocus(); assertEquals(L.t("rien d'enregistré"), a.info.text)
        // OK on an hour opens its minutes, OK on a minute plays from there.
        cell(a, "14").performClick()
        cell(a, "14:05").performClick()
        // Playback restarts at 14:05, the chosen minute.
        assertEquals(day + 14 * hour + 5 * 60_000L, a.position)
    }

    @Test
    fun leavingWhileTheDayLoadsPlaysNothingUntilOk() {
        val day = RecordingsActivity.dayStart(System.currentTimeMillis()) - 24 * hour
        nvr.recordings.clear()
        nvr.recordings += CameraStandIn.Rec(1, day + 10 * hour, day + 10 * hour + 40 * 60_000L)
        val home = Robolectric.buildActivity(HomeActivity::class.java).get()
        OpenEventAction(cam, home, EventEntry(1L, day + 10 * hour + 5 * 60_000L, cam.id, cam.name, EvKind.PERSON))()
        val c = Robolectric.buildActivity(PlaybackActivity::class.java, shadowOf(home).nextStartedActivity).create()
        val a = c.get()
        // split gives one more part than there are playback log lines, so only the difference
        // between counts matters.
        val logged = Diag.text().split("Relecture : « Portail » à partir de").size
        // The list comes back on the main thread, once the screen is left.
        c.start().postCreate(null).resume().pause().stop()
        val until = System.currentTimeMillis() + 10_000L
        // Loading finishes while the screen is stopped.
        while (a.segs == null && System.currentTimeMillis() < until) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // No playback line was logged while the screen was away.
        assertEquals(logged, Diag.text().split("Relecture : « Portail » à partir de").size)
        // Back on the screen, OK plays from where the event was.
        c.restart().resume()
        // OK on the D-pad starts playback, which adds exactly one line.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(logged + 1, Diag.text().split("Relecture : « Portail » à partir de").size)
        c.pause().stop().destroy()
    }

    @Test
    fun aDayWithoutRecordingsSaysSo() {
        val a = open(RecordingsActivity.dayStart(System.currentTimeMillis()) - 72 * hour + 12 * hour)
        assertTrue(texts(a.window.decorView).any { it.startsWith(L.t("Aucun enregistrement ce jour-là sur cette caméra")) })
    }
}
