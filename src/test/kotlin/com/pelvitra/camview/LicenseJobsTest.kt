/*
 * Checks how the licence state steers the app: the trial of a new install, free mode after the
 * trial, a refused code, a blocked start, and activation from a phone over a local HTTP page.
 * Tests set state directly in the « lic » preferences or through the licence screen. They read it
 * back through Access.state, License.stored and the screens that get started. reset clears License
 * before each test, and stop shuts down LicShare and its test address afterwards. forged is a
 * well-formed code that every path must refuse.
 */
package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelvitra.camview.events.AlertHook
import com.pelvitra.camview.events.Continuous
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.LicShare
import com.pelvitra.camview.lic.License
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class LicenseJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use fetches the « lic » preferences again.
     */
    private val lic get() = ctx.getSharedPreferences("lic", Context.MODE_PRIVATE)

    @Before fun reset() { License.testReset() }
    @After fun stop() { LicShare.stop(); LicShare.testIp = null }

    /**
     * Moves the trial start back 8 × 86,400,000 ms = 691,200,000 ms, one day past the seven-day
     * trial the screen shows.
     */
    private fun trialOver() = lic.edit().putLong("trialStart", System.currentTimeMillis() - 8 * 86_400_000L).commit()

    /** A well-formed v2 code, ended, for another box, with a signature of zeros. */
    private val forged: String = run {
        val body = byteArrayOf(2, 0, 8, 1, 0, 0, 1, 2, 3, 4, 5, 6, 0, 0, 9, 9, 9, 9, 9)
        // The base32 alphabet: 26 letters, then the digits 2 to 7, one character for each 5-bit
        // group.
        val a = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        // acc holds the bits not yet written and bits counts them.
        val sb = StringBuilder("GC1-"); var acc = 0; var bits = 0
        // 19 body bytes plus 64 zero bytes make 83 bytes, or 664 bits, which give 132 full
        // characters with 4 bits left over.
        for (x in body + ByteArray(64)) {
            // Older bits shift out of the top of acc as it overflows Int; only its lowest bits, at
            // most 12, are ever read.
            acc = (acc shl 8) or (x.toInt() and 0xff); bits += 8
            // Writes one character whenever at least 5 bits are waiting, taking the highest 5 of
            // them.
            while (bits >= 5) { bits -= 5; sb.append(a[(acc shr bits) and 31]) }
        }
        // The last 4 bits are shifted left by one to fill a final character, giving 133 characters
        // after « GC1- ».
        if (bits > 0) sb.append(a[(acc shl (5 - bits)) and 31])
        sb.toString()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Takes every TextView in the tree, hidden ones included.
     */
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Null when no Button shows the translated label, which the blocked test relies on.
     */
    private fun button(a: Activity, label: String) =
        views(a.window.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString() == L.t(label) }

    private fun licenceScreen(i: Intent = Intent(ctx, LicenseActivity::class.java)) =
        Robolectric.buildActivity(LicenseActivity::class.java, i).setup().get()

    @Test
    fun newInstallIsInTrialWithAllFeaturesAndItsDaysShown() {
        // No trial start is stored yet, so this is the state of a new install.
        val st = Access.state(ctx)
        assertEquals(Access.Kind.TRIAL, st.kind)
        assertTrue(st.overlay && !st.free && !st.blocked)
        assertEquals(16, st.camLimit)
        val shown = texts(licenceScreen())
        // Seven days remain on the first day.
        assertTrue(shown.any { it.startsWith(L.f("Période d'essai : %d jour(s) restant(s)", 7)) })
    }

    @Test
    fun forgedCodeIsRefusedWithTheCodesOwnMessage() {
        val a = licenceScreen()
        views(a.window.decorView).filterIsInstance<EditText>().single().setText(forged)
        button(a, "Activer")!!.performClick()
        // The message on screen must be the one parse gives for this code, checked both
        // untranslated and as shown.
        val why = (License.parse(forged) as License.Result.Bad).why
        assertTrue(why.startsWith("Code refusé"))
        assertTrue(L.t(why) in texts(a))
        // A refused code stores nothing and leaves the trial running.
        assertNull(License.stored(ctx))
        assertEquals(Access.Kind.TRIAL, Access.state(ctx).kind)
    }

    @Test
    fun trialOverWithoutCodeIsFreeModeWithTwoLiveCameras() {
        trialOver()
        // Four cameras, but only the first two in stored order stay active in free mode.
        CameraStore.update(ctx) { l -> (1..4).forEach { l += Camera(name = "C$it", brand = Brand.DAHUA) } }
        val st = Access.state(ctx)
        assertTrue(st.free && !st.blocked && !st.overlay)
        assertEquals(listOf("C1", "C2"), CameraStore.active(ctx).map { it.name })
        // Continuous recording and the alert hook are both off in free mode.
        assertFalse(Continuous.allowed(ctx))
        assertFalse(AlertHook.allowed(ctx))
    }

    @Test
    fun blockedStartOpensTheLicenceScreenWithNoWayAround() {
        // A stored code that this box refuses (copied from another box, or edited).
        lic.edit().putString("code", forged).commit()
        // A stored code the box refuses blocks the app, unlike a code refused when typed on the
        // licence screen.
        assertTrue(Access.state(ctx).blocked)
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, next.component!!.className)
        // CLEAR_TOP plus the finished home leave nothing to go back to.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(home.isFinishing)
        val a = licenceScreen(next)
        // The blocked screen offers neither way out.
        assertNull(button(a, "Continuer en Gratuit"))
        assertNull(button(a, "Fermer"))
        ctl.pause().stop().destroy()
    }

    @Test
    fun freeModeNoticesOpenTheLicenceScreen() {
        trialOver()
        CameraStore.update(ctx) { l -> (1..4).forEach { l += Camera(name = "C$it", brand = Brand.DAHUA) } }
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        // Once, at the end of the trial.
        val offer = shadowOf(home).nextStartedActivity
        // The trial_end reason makes the licence screen show the trial-over offer.
        assertEquals("trial_end", offer.getStringExtra("reason"))
        val a = licenceScreen(offer)
        assertTrue(L.t("ESSAI DE 7 JOURS TERMINÉ") in texts(a))
        button(a, "Continuer en Gratuit")!!.performClick()
        assertTrue(a.isFinishing)
        // Then the home notice about the paused cameras.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HomeNotices.delayMs + 100))
        val get = views(Notice.lastDialog!!.window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == L.t("Obtenir un code") }
        get.performClick()
        assertEquals(LicenseActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        ctl.pause().stop().destroy()
    }

    @Test
    fun phoneActivationPageAnswersOnLoopbackAndRefusesABadCode() {
        LicShare.testIp = "127.0.0.1"
        val a = licenceScreen()
        button(a, "Activer depuis le téléphone (QR code)")!!.performClick()
        // The page address is read from the screen text: the loopback address, any port, then /a/
        // and a token.
        val url = Regex("http://127\\.0\\.0\\.1:\\d+/a/\\w+").find(texts(a).joinToString("\n"))!!.value
        val get = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, get.responseCode)
        // A GET must answer 200 with a page that includes the first four characters of the device
        // code.
        assertTrue(get.inputStream.reader().readText().contains(License.deviceCode(ctx).take(4)))
        val post = URL(url).openConnection() as HttpURLConnection
        post.requestMethod = "POST"; post.doOutput = true
        // Posts the forged code as a form field; the answer must refuse it, and nothing may be
        // stored.
        post.outputStream.use { it.write("code=$forged".toByteArray()) }
        assertTrue(post.inputStream.reader().readText().contains("Code refusé"))
        assertNull(License.stored(ctx))
    }
}
