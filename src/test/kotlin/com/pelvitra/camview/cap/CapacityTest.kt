package com.pelvitra.camview.cap

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DemoCam
import com.pelvitra.camview.Screen
import com.pelvitra.camview.VideoTextureView
import com.pelvitra.camview.host.Host
import com.pelvitra.camview.profile.BenchActivity
import com.pelvitra.camview.profile.BoxProfile
import com.pelvitra.camview.stubs.CameraStandIn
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
import org.robolectric.shadows.ShadowDialog

/** The capacity page's jobs on a TV screen: the box bench, the decode test, the sub-stream tuning and its undo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CapacityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test because every label clicked and every text matched below is French;
     * with another language, Screen.click would find no view whose text starts with the label.
     */
    @Before fun french() { AppSettings(language = "fr").save(ctx) }

    private fun page() = Robolectric.buildActivity(CapacityActivity::class.java).setup().get()

    @Test
    fun benchRunsFromThePageToItsResult() {
        val a = page()
        // The click only asks for BenchActivity. Robolectric records the intent without launching
        // it, so the test reads it back and builds the activity from that same intent.
        Screen.click(a, "▶  Analyser la box")
        val started = shadowOf(a).nextStartedActivity
        assertEquals(BenchActivity::class.java.name, started.component!!.className)
        val b = Robolectric.buildActivity(BenchActivity::class.java, started).setup().get()
        // pace is left at 0, so each poll runs only the tasks already due on the main looper and
        // does not move its clock.
        Screen.until("the bench") { "Mesure terminée" in Screen.texts(b) }
        val p = BoxProfile.load(ctx)!!
        assertEquals(8, p.series.size)
        // Without a decoder each series says so; every shipped clip was read.
        assertTrue(p.series.all { it.stop == "aucun décodeur" })
        assertTrue(Screen.texts(b).contains(p.summary()))
    }

    @Test
    fun decodeTestMeasuresTheDemoCameras() {
        // Both Host calls come before any camera or page exists, so the decode path they set up is
        // in place when the test opens its streams.
        Host.registerAvc(); Host.textures()
        // A box with 2 GB, 1 GB of it free (Robolectric reports none).
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30; availMem = 1L shl 30 })
        DemoCam.init(ctx)
        // Both cameras reach a demo stream only through customUrl, which is DemoCam.MARK followed
        // by a scene: empty for one, "/jardin" for the other.
        CameraStore.save(ctx, listOf("" to "Entrée", "/jardin" to "Jardin").map { (scene, name) ->
            Camera(name = name, brand = Brand.CUSTOM, port = 0, username = "", customUrl = DemoCam.MARK + scene) })
        val a = page()
        Screen.click(a, "▶  Lancer le test réel")
        // Light streams one by one, then the HD ones; the page's clock runs twice as fast.
        Screen.until("the decode test", 90_000, pace = 2) { Host.feedSurfaces(a.window.decorView); BoxCaps.measured(ctx) != null }
        // A static flag, reset here so it does not carry over into later tests in the same
        // process.
        VideoTextureView.testForceTexture = false
        val m = BoxCaps.measured(ctx)!!
        // With the two demo cameras configured, both the sub and main counts come out as 2.
        assertEquals(listOf(2, true, 2, true, "H.264 640×360"), listOf(m.sub, m.subCapped, m.main, m.mainOk, m.mainLabel))
        assertTrue(Screen.texts(a).any { it.startsWith("2+ · Vérifiée le") })
    }

    @Test
    fun decodeTestLeftForAnotherScreenGivesThePageBack() {
        DemoCam.add(ctx)
        val c = Robolectric.buildActivity(CapacityActivity::class.java).setup()
        Screen.click(c.get(), "▶  Lancer le test réel")
        // Cycles the page through the full leave-and-return sequence while the test is still
        // running. The button label being back afterwards shows the page returned to its idle
        // state instead of staying on the test.
        c.pause().stop().restart().start().resume()
        assertTrue(Screen.texts(c.get()).any { it.startsWith("▶  Lancer le test réel") })
    }

    @Test
    fun subStreamsAreTunedUndoneAndSetToTheMaximumRate() {
        CameraStandIn(CameraStandIn.Make.HIKVISION, 0, "admin", "s3cret").use { s ->
            CameraStore.save(ctx, listOf(Camera(name = "Portail", brand = Brand.HIKVISION, host = "127.0.0.1",
                port = s.rtspPort, username = "admin", password = "s3cret", httpPort = s.httpPort)))
            // A sub-stream at 20 i/s, key frame every second.
            val sub = s.encoder(1, 2).apply { fps = 20; gop = 20 }
            val a = page()
            // Clicks a row, accepts the confirmation alert it opens, then waits until the latest
            // alert's message contains the expected result.
            fun confirm(row: String, result: String) {
                Screen.click(a, row)
                Screen.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                Screen.until(result) { result in Screen.message() }
            }
            Screen.click(a, "⚙  Optimiser les sous-flux maintenant")
            // The tuning target is chosen from a second dialog, found as the latest one shown.
            Screen.click(ShadowDialog.getLatestDialog(), "Vue 2×2")
            Screen.until("the scan") { "seront réglées" in Screen.message() }
            Screen.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Screen.until("the tuning") { "1 caméras réglées" in Screen.message() }
            // Worked trace of the sub-stream values: 20/20 at the start, 15/15 after tuning, 20/20
            // again after undo, 25/25 at maximum rate. gop follows fps each time, so key frames
            // stay one second apart.
            assertEquals(listOf(15, 15), listOf(sub.fps, sub.gop))

            confirm("↺  Annuler l'optimisation", "1 caméras remises à l'origine")
            assertEquals(listOf(20, 20), listOf(sub.fps, sub.gop))

            confirm("⇧  Remettre les sous-flux à la cadence maximale", "1 caméras réglées à 25 i/s")
            assertEquals(listOf(25, 25), listOf(sub.fps, sub.gop))
        }
    }
}
