package com.pelvitra.camview.rec

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DemoCam
import com.pelvitra.camview.L
import com.pelvitra.camview.events.AlertService
import com.pelvitra.camview.events.ClipParts
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.events.Continuous
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEntry
import com.pelvitra.camview.events.EventLog
import java.io.File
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The recordings page: its grid of today, local playback from a cell, erasing, disk shares, continuous recording. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RecordingsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private val day = RecordingsActivity.dayStart(now)
    private val cam = Camera(name = "Entrée", brand = Brand.CUSTOM, customUrl = "rtsp://127.0.0.1:9/entree")

    @Before fun clean() { EventLog.clear(ctx); CameraStore.save(ctx, listOf(cam)) }
    @After fun stop() { Continuous.stopAll(); Continuous.segMs = 300_000L }

    private fun page(tab: Int) = Robolectric.buildActivity(RecordingsActivity::class.java,
        Intent(ctx, RecordingsActivity::class.java).putExtra("tab", tab)).setup().get()
    private fun <T : View> RecordingsActivity.at(tag: String): T = window.decorView.findViewWithTag(tag)
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun seg(start: Long, ms: Long) = File(Continuous.dir(ctx), "${Continuous.safe(cam.id)}/${start}_$ms.mp4")
        .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
    private fun clip(): EventEntry = EventLog.add(ctx, cam.id, cam.name, EvKind.PERSON).also {
        File(Clips.dir(ctx), "${it.id}.mp4").writeBytes(ByteArray(4096)); EventLog.setClip(ctx, it.id, "${it.id}.mp4")
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun todaysGridShowsClipsAndContinuousAndOpensLocalPlaybackInOrder() {
        val first = seg(day, 120_000L)
        val e = clip()
        val last = seg(e.time + 60_000L, 120_000L)
        val a = page(0)
        val clipCell = a.at<FrameLayout>("p${cam.id}_${(e.time - day) / 3_600_000L}")
        assertTrue(texts(clipCell).contains("1"))
        clipCell.requestFocus()
        assertTrue(texts(a.window.decorView).any { L.f("%d vidéos", 1) in it && L.t("Personne") + " ×1" in it })
        val segCell = a.at<FrameLayout>("p${cam.id}_0")
        segCell.requestFocus()
        assertTrue(texts(a.window.decorView).any { L.f("%d min de continu", 2) in it })

        segCell.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(LocalPlaybackActivity::class.java.name, open.component!!.className)
        assertEquals(day, open.getLongExtra("day", 0))
        val lp = Robolectric.buildActivity(LocalPlaybackActivity::class.java, open).setup().get()
        // The day's segments and clips, chained in order.
        assertEquals(first, LocalPlaybackActivity.lastItem!!.file)
        lp.ended(); assertEquals(File(Clips.dir(ctx), e.clip), LocalPlaybackActivity.lastItem!!.file)
        lp.ended(); assertEquals(last, LocalPlaybackActivity.lastItem!!.file)
    }

    @Test
    fun eraseMenuErasesAlertClipsContinuousOrAll() {
        val a = page(3)
        fun erase(what: String) {
            a.at<View>("erase").performClick()
            val menu: Dialog = ShadowDialog.getLatestDialog()
            val rows = ArrayList<View>()
            menu.window!!.decorView.findViewsWithText(rows, what, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            rows.single().performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        fun clips() = Clips.dir(ctx)!!.listFiles()!!.count { it.name.endsWith(".mp4") }
        clip(); seg(day, 60_000L)
        erase(L.t("Alertes vidéos"))
        assertEquals(0, clips()); assertEquals(1, Continuous.segments(ctx, cam.id).size)
        assertEquals("", EventLog.all(ctx).first().clip)
        clip()
        erase(L.t("Enregistrement continu"))
        assertEquals(1, clips()); assertEquals(0, Continuous.segments(ctx, cam.id).size)
        seg(day, 60_000L)
        erase(L.t("Tout"))
        assertEquals(0, clips()); assertEquals(0, Continuous.segments(ctx, cam.id).size)
    }

    @Test
    fun diskSharesMoveByFivePercent() {
        val other = Camera(name = "Jardin", brand = Brand.CUSTOM, customUrl = "rtsp://127.0.0.1:9/jardin")
        CameraStore.save(ctx, listOf(cam, other))
        val a = page(3)
        idle()
        val row = a.at<View>("s${cam.id}")
        assertTrue(row.hasFocus())
        row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(mapOf(cam.id to 55, other.id to 45), ClipParts.shares(ctx, listOf(cam, other)))
        assertTrue(texts(a.at("s${cam.id}")).any { it.startsWith("55 %") })
        assertTrue(texts(a.at("s${other.id}")).any { it.startsWith("45 %") })
    }

    @Test
    fun continuousRecordingWritesSegmentsInTrialAndNotInFreeMode() {
        val demo = DemoCam.add(ctx)
        Continuous.segMs = 1_000L
        val a = page(2)
        a.at<View>("c${demo.id}").performClick()
        assertTrue(Continuous.on(ctx, demo.id))
        assertEquals(AlertService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        // The page asked for the alert service, which aligns continuous recording on start.
        val svc = Robolectric.buildService(AlertService::class.java).create().startCommand(0, 1)
        val until = System.currentTimeMillis() + 20_000L
        while (Continuous.segments(ctx, demo.id).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(200)
        assertTrue(Continuous.segments(ctx, demo.id).isNotEmpty())
        assertTrue(Continuous.segments(ctx, cam.id).isEmpty())

        // The trial has ended: free mode, no continuous recording.
        ctx.getSharedPreferences("lic", 0).edit().putLong("trialStart", now - 8 * 86_400_000L).commit()
        AlertService.sync(ctx); idle()
        assertTrue(Continuous.running().isEmpty())
        Continuous.clear(ctx)
        Thread.sleep(2_500)
        assertTrue(Continuous.segments(ctx, demo.id).isEmpty())
        svc.destroy()
    }
}
