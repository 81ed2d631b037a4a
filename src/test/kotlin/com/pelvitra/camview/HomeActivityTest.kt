/*
 * Drives the home screen under Robolectric on a landscape TV configuration: first run, camera
 * cards, the PIN gate, camera options, the floating camera, notices, the screensaver, back
 * handling, the start-screen redirect and language. Each test writes settings or demo cameras to
 * storage before start() builds the activity, so the screen reads them when it is created.
 * closeAll then ends every activity that start() opened and puts French back. Helpers flatten the
 * view tree to find texts and clickable views. started() takes the next launch Robolectric
 * recorded, so each launch is checked once. run mixes real sleeps with advancing the paused main
 * looper, so background work and posted callbacks both move forward.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventLog
import com.pelvitra.camview.events.Veille
import com.pelvitra.camview.host.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.registerAvc()
        Host.textures()
        HomeNotices.delayMs = 3_600_000L   // les avis du lancement ne gênent que leur test
        settings { wizardDone = true }     // sinon le premier lancement ouvre l'assistant par-dessus
    }

    /**
     * Loads the stored settings, applies the change and saves them back, so a test sets only the
     * fields it needs before the activity reads them.
     */
    private fun settings(change: AppSettings.() -> Unit) = AppSettings.load(app).apply(change).save(app)

    private fun demoCams(n: Int): List<Camera> {
        DemoCam.init(app)
        // take(n) keeps the first n pairs: n = 1 gives only « Entrée » with the bare DemoCam.MARK
        // URL, n = 2 adds « Jardin » with the /jardin suffix, and any n above two still gives two
        // cameras.
        val cams = listOf("" to "Entrée", "/jardin" to "Jardin").take(n).map { (s, name) ->
            Camera(name = name, brand = Brand.CUSTOM, port = 0, username = "", customUrl = DemoCam.MARK + s)
        }
        // Saved before start() so the home screen finds them when it is created.
        CameraStore.save(app, cams)
        return cams
    }

    private val opened = ArrayList<ActivityController<HomeActivity>>()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * returned activity is already on screen.
     */
    private fun start(intent: Intent = Intent(app, HomeActivity::class.java)) =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { opened.add(it) }.get()

    @After
    fun closeAll() {
        // Takes each opened activity through pause, stop and destroy in that order.
        for (c in opened) c.pause().stop().destroy()
        VideoTextureView.testForceTexture = false
        // French is put back because the English tests switch the language.
        L.set("fr")
    }

    /** Fait tourner le fil principal en suivant l'horloge (flux de démo, fils de fond). */
    private fun run(a: Activity, ms: Long, until: () -> Boolean = { false }) {
        // The deadline is in wall time, not looper time, because background threads only progress
        // while this thread sleeps.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Host.feedSurfaces(a.window.decorView)
            // Each turn sleeps 20 ms of wall time, then advances the paused main looper by the
            // same 20 ms so timers keep pace; ms = 8000 allows at most about 400 turns.
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Pre-order flattening puts the view itself first, then each child's subtree in child order,
     * so first{} and last{} follow the tree's order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * isShown means the view and every ancestor are visible, so hidden TextViews are left out.
     */
    private fun texts(v: View) = views(v).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /** Clique la vue cliquable qui porte ce texte (ou cette description). */
    private fun click(root: View, label: String) {
        // first throws when nothing matches, which fails the test at the missing label.
        val v = views(root).first { it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label) }
        var c: View = v
        // Labels often sit in a plain TextView inside a clickable container, so the climb stops at
        // the nearest clickable view, possibly the view itself.
        while (!c.isClickable) c = c.parent as View
        c.performClick()
        // Idling runs what the click posted, such as a dialog or a launch, before the test looks
        // again.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only for a view whose tag is a Camera with the same id; any other tag or no tag gives
     * false.
     */
    private fun isCam(v: View, c: Camera) = (v.tag as? Camera)?.id == c.id

    private fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Robolectric hands out each recorded launch once, so the next call sees a later launch or
     * null.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun firstStartWithoutCameraOffersToAddOneOrRunTheWizard() {
        val a = start()
        val t = texts(a.window.decorView)
        // The empty-state text only has to begin with this sentence.
        assertTrue(t.any { it.startsWith(L.t("Aucune caméra pour l'instant.")) })
        assertTrue(L.t("Ajouter une caméra") in t)
        click(a.window.decorView, L.t("Lancer l'assistant"))
        assertEquals(WizardActivity::class.java.name, started()?.component?.className)
    }

    @Test
    fun twoDemoCamerasPlayInTheHeroAndTheRowAndOkOpensThePlayer() {
        val cams = demoCams(2)
        val a = start()
        val root = a.window.decorView
        val t = texts(root)
        assertEquals(2, t.count { it == "Entrée" })           // la grande case et sa case de la rangée
        assertEquals(1, t.count { it == "Jardin" })
        // La vue figée de la grande case s'efface à la première image décodée.
        val hero = views(root).first { isCam(it, cams[0]) && it is ViewGroup } as ViewGroup
        val snap = views(hero).first { it is ImageView }
        // Waits up to 8 s of wall time for the first decoded frame to hide the snapshot; the
        // assert below fails if it never did.
        run(a, 8000) { snap.visibility == View.GONE }
        assertEquals(View.GONE, snap.visibility)
        // The last view tagged with the second camera is its card in the row; clicking it must
        // open the player at index 1, that camera's place in the saved list.
        views(root).last { isCam(it, cams[1]) }.performClick()
        val i = started()!!
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(1, i.getIntExtra("index", -1))
    }

    @Test
    fun settingsOpenBehindThePinAndAWrongPinIsRefused() {
        // A stored PIN hash plus lockNow make the settings button ask for the code.
        settings { pinHash = Lock.hash("4321") }
        Lock.lockNow()
        val a = start()
        // The wrong code goes first, then the right one, and the prompt is reopened each time.
        for (pin in listOf("1111", "4321")) {
            click(a.window.decorView, L.t("Réglages"))
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(pin)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            if (pin == "1111") {
                assertEquals(L.t("Code incorrect"), ShadowToast.getTextOfLatestToast())
                // The wrong code launched nothing, so the launch checked after the loop can only
                // come from the right code.
                assertNull(started())
            }
        }
        assertEquals(SettingsActivity::class.java.name, started()?.component?.className)
    }

    @Test
    fun aCameraIsRenamedThenRemovedFromItsOptions() {
        val cam = demoCams(1)[0]
        val a = start()
        // A lambda rather than a value, so each call searches the tree again after the home screen
        // redraws its cards.
        val card = { views(a.window.decorView).last { isCam(it, cam) } }
        card().performLongClick()
        click(dialogRoot(), L.t("Renommer"))
        // Clicking list item 1 must store the second suggestion, translated, as the camera's name.
        val name = L.t(CameraNames.SUGGESTIONS[1])
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(1) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(name, CameraStore.load(app).single().name)
        assertTrue(name in texts(a.window.decorView))
        card().performLongClick()
        click(dialogRoot(), L.t("Supprimer cette caméra"))
        // Deleting asks for confirmation in a second dialog.
        click(dialogRoot(), L.t("Supprimer définitivement"))
        assertTrue(CameraStore.load(app).isEmpty())
        assertFalse(name in texts(a.window.decorView))
    }

    @Test
    fun theFloatingCameraStartsFromTheHomeAndMovesToAnotherCorner() {
        val cam = demoCams(1)[0]
        val a = start()
        click(a.window.decorView, L.t("Veille"))
        // The Veille menu lists cameras by name; choosing one turns the floating camera on for
        // that camera.
        click(dialogRoot(), cam.name)
        assertTrue(Veille.conf(app).on)
        assertEquals(cam.id, Veille.conf(app).camId)
        click(a.window.decorView, L.t("Veille"))
        click(dialogRoot(), L.t("Veille : coin de l'écran"))
        // Corner labels come from AlertPrefs.CORNERS, so choosing entry 3 must store corner 3.
        click(dialogRoot(), L.t(com.pelvitra.camview.events.AlertPrefs.CORNERS[3]))
        assertEquals(3, Veille.conf(app).corner)
        Veille.stop(app)
    }

    @Test
    fun anUpdateNoticeComesFromTheVersionFileWhenNoOtherNoticeIsDue() {
        // Zero delay lets the launch notices appear within the run below.
        HomeNotices.delayMs = 0
        // A canned version file whose code 999 must count as newer than the installed build, so an
        // update notice is due.
        UpdateCheck.testJson = """{"site":{"code":999,"version":"9.9","text":{"fr":"Nouveautés"}}}"""
        try {
            val a = start()
            // Polls up to 5 s for the notice dialog, since the version file is read in the
            // background.
            run(a, 5000) { Notice.lastDialog?.isShowing == true }
            assertTrue(L.f("Nouvelle version %s disponible", "9.9") in texts(Notice.lastDialog!!.window!!.decorView))
        } finally { UpdateCheck.testJson = null }
    }

    @Test
    fun theScreensaverOpensAfterTheIdleMinutesAndAnyKeyClosesIt() {
        settings { screensaverMin = 1 }
        start()
        // Looper time is advanced by hand: 59 s is one second short of the one-minute setting, so
        // nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertNull(started())
        // Two more seconds reach 61 s, past the minute, and the screensaver is launched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val i = started()!!
        assertEquals(ScreensaverActivity::class.java.name, i.component?.className)
        val sc = Robolectric.buildActivity(ScreensaverActivity::class.java, i).setup()
        // open is a shared flag that stays true while the screensaver exists.
        assertTrue(ScreensaverActivity.open)
        // Any key closes it; D-pad up is used here.
        sc.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(sc.get().isFinishing)
        sc.pause().stop().destroy()
        // Destroying the screensaver clears the flag again.
        assertFalse(ScreensaverActivity.open)
    }

    @Test
    fun backTwiceLeaves() {
        val a: Activity = start()
        // The first back press only shows a warning toast.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertEquals(L.t("Appuyez encore sur RETOUR pour quitter"), ShadowToast.getTextOfLatestToast())
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun withTheMosaicAsStartScreenTheStartLandsOnTheMosaicUnlessAskedToStay() {
        settings { startScreen = "mosaic" }
        // With the mosaic as start screen, the home redirects at once to MainActivity.
        start()
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
        // The stay extra keeps the home on screen; started() already took the first redirect, so
        // null here means this start launched nothing.
        start(Intent(app, HomeActivity::class.java).putExtra("stay", true))
        assertNull(started())
    }

    @Test
    fun aColdStartInEnglishShowsHomeInEnglishAndFollowsNewEvents() {
        // English is saved while L stays French, so the home must apply the stored language by
        // itself when it starts.
        settings { language = "en" }
        L.set("fr")
        val a = start()
        assertTrue("Recent events" in texts(a.window.decorView))
        EventLog.record(app, "gate", "Portail", EvKind.MOTION)
        // A new event must appear within 2 s as a line ending in two spaces and the camera's name.
        run(a, 2000) { texts(a.window.decorView).any { it.endsWith("  Portail") } }
        assertTrue(texts(a.window.decorView).any { it.endsWith("  Portail") })
    }
}
