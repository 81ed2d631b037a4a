package com.pelvitra.camview.events

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.CrashGuard
import com.pelvitra.camview.EventsActivity
import com.pelvitra.camview.L
import com.pelvitra.camview.PlayerActivity
import com.pelvitra.camview.lic.License
import com.pelvitra.camview.stubs.BotApi
import com.pelvitra.camview.stubs.CameraStandIn
import com.pelvitra.camview.stubs.CameraStandIn.Make
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The alert path through AlertService, with stand-in cameras and the stand-in Bot API. */
@RunWith(RobolectricTestRunner::class)
class AlertJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val stands = ArrayList<CameraStandIn>()
    /**
     * The token and chat 42 match the tg prefs and the chats asserted on sent messages.
     */
    private val bot = BotApi("123456:ABC").apply { write(42, "Ana", "bonjour") }
    private var svc: ServiceController<AlertService>? = null
    /**
     * Saved so close() can restore it; cooldownAndScheduleHoldTheAlertBack changes the default
     * zone.
     */
    private val tz = TimeZone.getDefault()
    /**
     * Shared by the free-mode and health-loop tests: Telegram mode 2, sound off.
     */
    private val tg = AlertPrefs(enabled = true, tgToken = "123456:ABC", tgChat = "42", tgMode = 2, sound = false)

    @Before fun reset() {
        License.testReset(); CrashGuard.testReset(); EventLog.clear(ctx)
        Telegram.api = bot.url
        AlertHook.testPort = 0
        // Granted by default; only the in-app card test revokes it.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun close() {
        svc?.destroy(); AlertHook.stop()
        stands.forEach { it.close() }; bot.close(); TimeZone.setDefault(tz)
    }

    private fun stand(make: Make) = CameraStandIn(make, 0, "admin", "s3cret").also { stands += it }
    private fun cam(s: CameraStandIn) = Camera(name = s.model, host = "127.0.0.1", port = s.rtspPort, httpPort = s.httpPort,
        username = "admin", password = "s3cret", brand = when (s.make) {
            Make.HIKVISION -> Brand.HIKVISION; Make.DAHUA -> Brand.DAHUA; Make.ONVIF -> Brand.CUSTOM },
        customUrl = s.rtspUri(1, 1), customSubUrl = s.rtspUri(1, 2))

    private fun start(prefs: AlertPrefs, vararg cams: Camera) {
        // Cameras and prefs are stored before the service is built, so its first start command
        // already sees them.
        CameraStore.update(ctx) { it.addAll(cams) }
        prefs.save(ctx)
        svc = Robolectric.buildService(AlertService::class.java).create().startCommand(0, 1)
    }

    /**
     * After the polling loop, what() is asserted once more, so a timeout fails the test instead of
     * returning quietly.
     */
    private fun waitFor(seconds: Long = 20, what: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!what() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(what())
    }

    /**
     * The non-empty check matters: without it, an empty status list would pass all { } vacuously
     * before any camera reports.
     */
    private fun connected() = waitFor { AlertService.statusLines().let { l -> l.isNotEmpty() && l.all { " : connecté" in it } } }
    private fun trigger(s: CameraStandIn, type: String) = URL("http://127.0.0.1:${s.httpPort}/standin/event?type=$type").readText()
    /**
     * Cards are the windows of overlay type held by the shadow window manager; the in-app card of
     * the no-permission test never shows up here.
     */
    private fun cards(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Test
    fun eventOfEachMakeIsLoggedWithThumbAndClipShownInItsCornerAndSentToTelegram() {
        Clips.setSeconds(ctx, 6)
        val cams = Make.values().map { cam(stand(it)) }
        // corner 1 shows as TOP|RIGHT below; this file's other tests show corner 2 as BOTTOM|LEFT.
        start(AlertPrefs(enabled = true, seconds = 5, corner = 1, tgToken = tg.tgToken, tgChat = "42", tgMode = 2), *cams.toTypedArray())
        connected()
        for (s in stands) trigger(s, "human")
        waitFor { EventLog.all(ctx).size == 3 }
        assertEquals(cams.map { it.id }.toSet(), EventLog.all(ctx).map { it.camId }.toSet())
        assertTrue(EventLog.all(ctx).all { it.kindNow == EvKind.PERSON })
        // The card of the latest alert, top right, closed after its 5 s.
        assertTrue(AlertOverlay.showing)
        // Three alerts fired, yet single() expects one card, so each new alert takes the place of
        // the previous card.
        assertEquals(Gravity.TOP or Gravity.RIGHT, (cards().single().layoutParams as WindowManager.LayoutParams).gravity)
        // Four seconds into the 5 s card it is still up; one more second of looper time closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(AlertOverlay.showing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(AlertOverlay.showing)
        assertTrue(cards().isEmpty())
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)   // one beep an alert
        waitFor { bot.sent.size == 3 }
        assertTrue(bot.sent.all { it.chat == "42" && it.photo != null && L.t("Personne") in it.text })
        // Thumbs and clips are filled in after the event is logged, hence the longer wait.
        waitFor(30) { EventLog.all(ctx).all { it.thumb.isNotEmpty() && it.clip.isNotEmpty() } }
        for (e in EventLog.all(ctx)) {
            assertTrue(java.io.File(EventLog.thumbDir(ctx), e.thumb).length() > 0)
            assertTrue(Clips.find(ctx, e.clip)!!.length() > 2048)
        }
    }

    @Test
    fun alertInputRaisesTheAlertWithTheRightCodeAndRefusesAWrongOne() {
        val door = Camera(name = "Portail", brand = Brand.CUSTOM, alerts = false)
        start(AlertPrefs(enabled = true, corner = 2, hookOn = true, hookCode = "482913", sound = false), door)
        assertTrue(AlertHook.running)
        val local = InetAddress.getByName("127.0.0.1")
        // A wrong code gets 401. The empty log and the missing card confirm nothing was raised.
        val bad = AlertHook.handle(ctx, "GET", "/api/alert", mapOf("code" to "000000", "camera" to "Portail"), "", "", local)
        assertEquals(401, bad.first)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(EventLog.all(ctx).isEmpty())
        assertFalse(AlertOverlay.showing)
        // The body names the camera in lower case, yet the logged entry is the door's id, so the
        // name match ignores case.
        val ok = AlertHook.handle(ctx, "POST", "/api/alert", emptyMap(), "application/json",
            """{"code":"482913","camera":"portail","type":"vehicle"}""", local)
        assertEquals(200, ok.first)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(door.id to EvKind.VEHICLE), EventLog.all(ctx).map { it.camId to it.kindNow })
        assertTrue(AlertOverlay.showing)
        val card = cards().single()
        assertEquals(Gravity.BOTTOM or Gravity.LEFT, (card.layoutParams as WindowManager.LayoutParams).gravity)
        // OK on the card: the camera full screen, the time noted for HdmiActivity.
        card.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        val player = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(0, player.getIntExtra("index", -1))
        assertTrue(SystemClock.elapsedRealtime() - AlertOverlay.playerOpenedAt < 4000)
        assertTrue(cards().isEmpty())
    }

    @Test
    fun withoutTheOverlayRightTheCardGoesIntoTheAppScreenAndLeavesWithIt() {
        ShadowSettings.setCanDrawOverlays(false)
        val door = Camera(name = "Portail", brand = Brand.CUSTOM, alerts = false)
        start(AlertPrefs(enabled = true, hookOn = true, hookCode = "482913", sound = false), door)
        val screen = Robolectric.buildActivity(EventsActivity::class.java).setup()
        // Raises the alert directly, without the hook.
        AlertService.external(ctx, door, EvKind.ANIMAL)
        assertTrue(AlertOverlay.showing)
        assertTrue(cards().isEmpty())
        val root = screen.get().window.decorView as ViewGroup
        // Without the overlay right, the card is added as the last child of the activity's decor
        // view.
        val card = root.getChildAt(root.childCount - 1) as ViewGroup
        assertTrue((0 until card.childCount).any { (card.getChildAt(it) as? TextView)?.text == "${L.t("Animal")} · Portail" })
        // Stopping the screen hides the card and detaches it from the view tree.
        screen.pause().stop()
        assertFalse(AlertOverlay.showing)
        assertNull(card.parent)
    }

    @Test
    fun babyModeSendsTheCardToTheCornerOppositeTheVeille() {
        val baby = Camera(name = "Bébé", brand = Brand.CUSTOM, alerts = false)
        val door = Camera(name = "Portail", brand = Brand.CUSTOM, alerts = false)
        start(AlertPrefs(enabled = true, corner = 0, hookOn = true, hookCode = "482913", sound = false), baby, door)
        Veille.start(ctx, baby.id, 1, 0, Veille.BABY)
        try {
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, Veille.shownCorner)
            AlertService.external(ctx, door, EvKind.PERSON)
            assertTrue(Veille.shown)
            // The prefs ask for corner 0, but with the Veille view at corner 1 the card lands
            // TOP|LEFT.
            assertEquals(Gravity.TOP or Gravity.LEFT, (cards().last().layoutParams as WindowManager.LayoutParams).gravity)
        } finally { Veille.stop(ctx) }
    }

    @Test
    fun cooldownAndScheduleHoldTheAlertBack() {
        // Clips are off here; the test checks only log counts and the card.
        Clips.setEnabled(ctx, false)
        val s = stand(Make.HIKVISION)
        start(AlertPrefs(enabled = true, cooldownSec = 60, sound = false), cam(s))
        connected()
        trigger(s, "human")
        waitFor { AlertOverlay.showing }
        AlertOverlay.dismiss(false)
        // Another kind gets past the engine's own 5 s filter, then the 60 s cooldown holds it.
        trigger(s, "vehicle")
        // The second event increments count on the same log entry instead of adding a new one.
        waitFor { EventLog.all(ctx).single().count == 2 }
        assertFalse(AlertOverlay.showing)
        // No cooldown, but noon is outside the night schedule.
        val h = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Picks a whole-hour offset so local time is noon; the result stays within -12..11.
        // Example: UTC hour 3 gives (12-3+36)%24-12 = 9, so GMT+09:00 and local 12:00. UTC hour 20
        // gives (28)%24-12 = -8, so GMT-08:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (12 - h + 36) % 24 - 12)))
        // Saved while the service runs; the next trigger is judged by these prefs, as the logged
        // count with no card shows.
        AlertPrefs(enabled = true, cooldownSec = 0, schedule = 1, sound = false).save(ctx)
        trigger(s, "line")
        waitFor { EventLog.all(ctx).single().count == 3 }
        assertFalse(AlertOverlay.showing)
    }

    @Test
    fun freeModeOnlyLogsTheEvent() {
        // commit() writes synchronously, so the backdated trial start is stored before the service
        // reads it.
        ctx.getSharedPreferences("lic", Context.MODE_PRIVATE).edit()
            .putLong("trialStart", System.currentTimeMillis() - 8 * 86_400_000L).commit()
        val s = stand(Make.DAHUA)
        start(tg, cam(s))
        connected()
        trigger(s, "motion")
        waitFor { EventLog.all(ctx).size == 1 }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AlertOverlay.showing)
        assertTrue(cards().isEmpty())
    }

    @Test
    fun healthLoopReportsACameraOfflineThenBackOnline() {
        // The port is free once the ServerSocket closes, so nothing answers and the camera counts
        // as offline.
        val port = ServerSocket(0).use { it.localPort }
        val garage = Camera(name = "Garage", brand = Brand.CUSTOM, host = "127.0.0.1", port = port, httpPort = port)
        start(tg, garage)
        // First probe after 20 s, offline at the second miss a minute later.
        waitFor(100) { bot.sent.isNotEmpty() }
        assertEquals(EvKind.OFFLINE, EventLog.all(ctx).single().kindNow)
        assertTrue("Garage" in bot.sent.single().text)
        // Rebinds the same port on loopback, making the camera reachable again until the block
        // ends and the second message arrives.
        ServerSocket(port, 8, InetAddress.getLoopbackAddress()).use {
            waitFor(70) { bot.sent.size == 2 }
        }
        assertTrue(L.t("De nouveau en ligne") in bot.sent[1].text)
    }
}
