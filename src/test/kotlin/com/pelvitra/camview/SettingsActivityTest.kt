/*
 * Opens SettingsActivity in French, in simple or expert mode, and walks its rows and dialogs by
 * their shown text to check each job: language and text size, PIN, installer contact, alert input,
 * kiosk, HDMI source, Telegram, demo cameras, backup and restore, diagnostic sharing, linked
 * screens and the expert switch. find climbs from a matching text to its clickable parent, click
 * fails with every text on screen when nothing matches, and value reads a row's second child. Work
 * on other threads, such as the Telegram stub, backup files and the diagnostic page, is awaited
 * through waitFor, which turns the main looper between short sleeps. reset puts back the lock, the
 * language and the test hooks that the tests change.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.AlertHook
import com.pelvitra.camview.events.Telegram
import com.pelvitra.camview.stubs.BotApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The settings screen's jobs, driven through its rows and dialogs as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SettingsActivityTest {
    /**
     * The test application context, shared by the store, settings and package manager calls.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /** Home screens that other test classes left running still observe the camera store. */
    @After fun reset() {
        // Each test can switch the language, unlock or start the alert input and diagnostic page;
        // all of that goes back to a locked French screen with no fakes.
        L.set("fr"); Lock.lockNow(); TvInputs.fake = null; DiagShare.stop(); DiagShare.testIp = null
        AlertHook.stop(); AlertHook.testPort = null
    }

    private fun open(expert: Boolean = false): SettingsActivity {
        // Saved before the screen is built: French keeps the labels the tests look for, and
        // wizardDone keeps the first-start wizard out of the way.
        AppSettings.load(app).apply { this.expert = expert; language = "fr"; wizardDone = true }.save(app)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The clickable view that shows [text] (a row, a tile, a list entry). */
    private fun find(v: View, text: String): View? {
        // && binds tighter than ||, so a view matches on exact TextView text or on its content
        // description.
        if (v is TextView && v.text.toString() == text || v.contentDescription?.toString() == text) {
            var p: View = v
            // Climbs to the nearest clickable ancestor, or stops at the top view, so a label
            // inside a row clicks the row.
            while (!p.isClickable && p.parent is View) p = p.parent as View
            return p
        }
        // Depth-first: the first match in child order wins.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun click(a: Activity, text: String) = click(a.window.decorView, text)
    private fun click(root: View, text: String) {
        (find(root, text) ?: fail("« $text » not shown in: " + textOf(root)) as Nothing).performClick(); idle()
    }
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun typeAndOk(text: String) {
        val d = alert()
        // Writes into the dialog's first EditText, then presses its positive button.
        edit(d.window!!.decorView)!!.setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }
    private fun edit(v: View): EditText? = if (v is EditText) v else if (v is ViewGroup)
        (0 until v.childCount).firstNotNullOfOrNull { edit(v.getChildAt(it)) } else null
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Up to 400 tries 25 ms apart, about 10 seconds plus the idle time, before the test fails.
        repeat(400) { idle(); if (cond()) return; Thread.sleep(25) }
        fail("timed out: $what")
    }
    private fun value(a: Activity, title: String) =
        ((find(a.window.decorView, title) as ViewGroup).getChildAt(1) as TextView).text.toString()

    @Test fun languageAndTextSize() {
        val a = open(expert = true)
        click(a, "Affichage"); click(a, "Taille du texte"); click(dialog(), "Grand")
        // "Grand" is stored as size 2, which textScale turns into 1.12.
        assertEquals(2, AppSettings.load(app).textSize)
        assertEquals(1.12f, AppSettings.textScale(app))
        val b = open(expert = true)
        click(b, "Affichage"); click(b, "Langue de l'interface"); click(dialog(), "English")
        assertEquals("en", AppSettings.load(app).language)
        // Built without open, because open would write French back over the language just chosen.
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNotNull(find(c.window.decorView, "Settings"))
        assertNotNull(find(c.window.decorView, "Display"))
    }

    @Test fun pinSetThenAskedToOpenSettings() {
        val a = open(expert = true)
        click(a, "Sécurité"); click(a, "Code PIN (protège les réglages)")
        // The PIN is typed twice, once to set it and once to confirm it.
        typeAndOk("2580"); typeAndOk("2580")
        assertEquals("Code PIN activé", ShadowToast.getTextOfLatestToast())
        assertEquals(Lock.hash("2580"), AppSettings.load(app).pinHash)
        Lock.lockNow()
        // An empty HDMI input list for the home screen built next.
        TvInputs.fake = emptyList()
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        // Asks for the PIN before it starts the settings screen; a wrong code starts nothing.
        HeaderRequireSettings(home)()
        typeAndOk("1111")
        assertEquals("Code incorrect", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)
        HeaderRequireSettings(home)()
        typeAndOk("2580")
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        ctl.pause().stop().destroy()       // its store observer would outlive the test
    }

    @Test fun installerContactSaved() {
        val a = open(expert = true)
        click(a, "Installateur"); click(a, "Téléphone"); typeAndOk("0555 12 34 56")
        assertEquals("0555 12 34 56", AppSettings.load(app).installerPhone)
        assertEquals("0555 12 34 56", value(a, "Téléphone"))
    }

    @Test fun alertInputTurnedOnWithItsCodeThenOff() {
        // The alert input is set to start on the test port.
        AlertHook.testPort = 0
        val a = open(expert = true)
        click(a, "Alertes"); click(a, "Entrée d'alerte (Home Assistant, Frigate, enregistreur)"); click(dialog(), "Activer")
        val code = AlertPrefs.load(app).hookCode
        // Turning the input on makes a six-digit code, shows it as the row's value and opens a
        // port; turning it off sets the port back to 0.
        assertTrue(AlertPrefs.load(app).hookOn && code.matches(Regex("\\d{6}")))
        assertEquals(code, value(a, "Entrée d'alerte (Home Assistant, Frigate, enregistreur)"))
        assertTrue(AlertHook.port > 0)
        click(a, "Entrée d'alerte (Home Assistant, Frigate, enregistreur)"); click(dialog(), "Désactiver l'entrée d'alerte")
        assertFalse(AlertPrefs.load(app).hookOn)
        assertEquals(0, AlertHook.port)
    }

    @Test fun kioskMakesTheMosaicTheHomeScreenAndBackStaysOnIt() {
        val a = open(expert = true)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Names of the activities that answer the HOME intent; the Kiosk entry appears only while
        // kiosk mode is on.
        fun homes() = app.packageManager.queryIntentActivities(home, 0).map { it.activityInfo.name }
        click(a, "Démarrage"); click(a, "Mode kiosque")
        assertTrue("${app.packageName}.Kiosk" in homes())
        // The toast text must be a key of En.map, that is, a French string with an English
        // translation.
        assertTrue(ShadowToast.getTextOfLatestToast().toString() in En.map)
        val mosaic = Robolectric.buildActivity(MainActivity::class.java).setup()
        mosaic.get().onBackPressed()
        // With kiosk on, back on the mosaic does not finish it.
        assertFalse(mosaic.get().isFinishing)
        mosaic.pause().stop().destroy()
        click(a, "Mode kiosque")
        assertFalse("${app.packageName}.Kiosk" in homes())
    }

    @Test fun hdmiWallChoice() {
        TvInputs.fake = listOf(TvInputs.Hdmi("hw/1", "HDMI 1", true), TvInputs.Hdmi("hw/2", "HDMI 2", true))
        val a = open()
        click(a, "Télévision"); click(a, "Source HDMI dans la mosaïque"); click(dialog(), "HDMI 2")
        // The store keeps the input id, while the row shows its label.
        assertEquals("hw/2", CameraStore.hdmiWall(app))
        assertEquals("HDMI 2", value(a, "Source HDMI dans la mosaïque"))
        click(a, "Source HDMI dans la mosaïque"); click(dialog(), "Aucune (retirer la case)")
        assertNull(CameraStore.hdmiWall(app))
    }

    @Test fun telegramLinkedAndTested() {
        BotApi("123456:ABC-def").use { bot ->
            Telegram.api = bot.url
            // An incoming message, so the bot finds a chat to link once the token is set.
            bot.write(777, "Amel", "bonjour")
            val a = open()
            click(a, "Alertes"); click(a, "Alertes sur le téléphone (Telegram)")
            shadowOf(alert()).clickOnItem(0); idle()             // Configurer le bot…
            typeAndOk("123456:ABC-def")
            waitFor("confirmation") { bot.sent.size == 1 }
            // The confirmation goes to chat 777, the chat of the incoming message.
            assertEquals("777", bot.sent[0].chat)
            waitFor("row refreshed") { value(a, "Alertes sur le téléphone (Telegram)") == "En mode Absent · Amel" }
            click(a, "Alertes sur le téléphone (Telegram)")
            // Item 4 of the Telegram menu sends a test message.
            shadowOf(alert()).clickOnItem(4); idle()             // Envoyer un test
            waitFor("test message") { bot.sent.size == 2 }
            assertTrue(bot.sent[1].text.contains("Test d'alerte"))
            click(a, "Alertes sur le téléphone (Telegram)")
            shadowOf(alert()).clickOnItem(0); idle()
            // A token without the colon is refused by a toast, and no third message is sent.
            typeAndOk("123456ABC")
            waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Jeton invalide" }
            assertEquals(2, bot.sent.size)
        }
    }

    @Test fun demoCamerasAddedAndRemovedFromAlerts() {
        val a = open()
        click(a, "Alertes"); click(a, "Caméras de démonstration")
        // Four demo cameras are added, and a second click removes them, leaving the store empty.
        assertEquals(4, CameraStore.load(app).count { DemoCam.isDemo(it) })
        assertEquals("Ajoutées", value(a, "Caméras de démonstration"))
        click(a, "Caméras de démonstration")
        assertEquals(0, CameraStore.load(app).size)
    }

    @Test fun backupSavedToFolderAndRestored() {
        val dir = File(app.filesDir, "cle").apply { mkdirs() }
        // The chosen folder in the backup preferences is the one the save dialog offers as « cle
        // ».
        Backup.bprefs(app).edit().putString("folder", dir.path).commit()
        DemoCam.add(app)
        val a = open()
        click(a, "Sauvegarde"); shadowOf(alert()).clickOnItem(0); idle()     // Enregistrer
        typeAndOk("secret-42")
        click(dialog(), "Dossier choisi « cle »")
        waitFor("saved") { shadowOf(alert()).title == L.t("Sauvegarde enregistrée") }
        assertTrue(dir.listFiles()!!.any { it.name.endsWith(".gcbak") })
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        DemoCam.remove(app)
        // Each Triple is a password, a list choice and the camera count expected after it. A wrong
        // password gives no choice (-1), and the store stays at 0. Choice 0 brings back 4 cameras
        // into an empty store, and choice 1 adds 4 more to those already there, giving 8.
        for ((pw, choice, cams) in listOf(Triple("faux-mdp", -1, 0), Triple("secret-42", 0, 4), Triple("secret-42", 1, 8))) {
            click(a, "Sauvegarde"); shadowOf(alert()).clickOnItem(1); idle()  // Restaurer
            // Only one backup file was written, so the first one is it.
            val name = dir.listFiles()!!.first().name
            waitFor("list") { find(dialog(), name) != null }
            click(dialog(), name)
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()   // Restaurer
            typeAndOk(pw)
            if (choice < 0) {
                waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Mot de passe faux" }
                alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
            } else {
                // A good password brings a two-item list of ways to restore.
                waitFor("choice") { alert().isShowing && alert().listView?.adapter?.count == 2 }
                shadowOf(alert()).clickOnItem(choice); idle()
            }
            assertEquals(cams, CameraStore.load(app).size)
        }
    }

    @Test fun gcbakOpenedThroughRestoreActivity() {
        DemoCam.add(app)
        // A backup file made the way Backup makes one: an export encrypted with a password,
        // written before the demo cameras are removed.
        val f = File(app.filesDir, "box.gcbak").apply { writeText(Backup.encrypt(ConfigIO.export(app, true), "secret-42")) }
        DemoCam.remove(app)
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/octet-stream").setPackage(app.packageName)
        // A VIEW intent on the file inside this package must resolve to RestoreActivity.
        assertEquals(RestoreActivity::class.java.name, app.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        val r = Robolectric.buildActivity(RestoreActivity::class.java, view).setup().get()
        waitFor("confirm") { ShadowAlertDialog.getLatestAlertDialog() != null }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        typeAndOk("secret-42")
        waitFor("choice") { alert().listView?.adapter?.count == 2 }
        shadowOf(alert()).clickOnItem(0); idle()
        assertEquals(4, CameraStore.load(app).size)
        // Once restored, the screen starts the home screen.
        assertEquals(HomeActivity::class.java.name, shadowOf(r).nextStartedActivity.component?.className)
    }

    @Test fun diagnosticSavedAndSharedOnLocalPage() {
        // The diagnostic page is served on loopback so the test can fetch it.
        DiagShare.testIp = "127.0.0.1"
        val a = open()
        // The report goes to Downloads through MediaStore: the first insert there is item 1.
        val saved = java.io.ByteArrayOutputStream()
        // The resolver hands this stream to whatever writes to item 1, so the saved report can be
        // read back.
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        click(a, "Système"); click(a, "Diagnostic"); click(dialog(), "Enregistrer (clé USB / Téléchargements)")
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Téléchargements (Download) : diagnostic-"))
        assertTrue(saved.toString().contains("Journal"))
        click(a, "Diagnostic"); click(dialog(), "Envoyer par téléphone (QR code)")
        waitFor("QR") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val url = Regex("http://127\\.0\\.0\\.1:\\d+/d/\\w+").find(textOf(alert().window!!.decorView))!!.value
        assertTrue(URL(url).readText().contains("Télécharger le rapport"))
        // The link serves a page with a download button, and its /file path serves the report
        // itself.
        assertTrue(URL("$url/file").readText().contains("Journal"))
    }
    /**
     * Every TextView's text in depth order, one per line, used in failure messages and to search
     * dialogs.
     */
    private fun textOf(v: View): String = if (v is TextView) v.text.toString() + "\n" else if (v is ViewGroup)
        (0 until v.childCount).joinToString("") { textOf(v.getChildAt(it)) } else ""

    @Test fun healthAndShareScreensOpenFromTheirRows() {
        val a = open()
        click(a, "Caméras"); click(a, "Santé des caméras (en ligne, carte SD)")
        val health = shadowOf(a).nextStartedActivity
        assertEquals(HealthActivity::class.java.name, health.component?.className)
        val h = Robolectric.buildActivity(HealthActivity::class.java, health).setup().get()
        assertNotNull(find(h.window.decorView, "Santé des caméras"))
        @Suppress("DEPRECATION") a.onBackPressed()
        click(a, "Système"); click(a, "Partage & téléphone")
        val share = shadowOf(a).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component?.className)
        val sh = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        assertNotNull(find(sh.window.decorView, "Partage & téléphone"))
    }

    @Test fun simpleAndExpertModes() {
        val a = open()
        // "Outils" is hidden in simple mode.
        assertNull(find(a.window.decorView, "Outils"))
        click(a, "Système")
        // The first tap on "Version" says two taps are left, and the third turns expert mode on.
        click(a, "Version"); assertEquals("Encore 2 appuis", ShadowToast.getTextOfLatestToast())
        click(a, "Version"); click(a, "Version")
        assertTrue(AppSettings.load(app).expert)
        assertNotNull(find(a.window.decorView, "Outils"))
        click(a, "Système"); click(a, "Mode expert (réglages avancés)")
        assertEquals(false, AppSettings.load(app).expert)
        // "Sauvegarde" stays shown after expert mode is turned off.
        assertNotNull(find(a.window.decorView, "Sauvegarde"))
    }
}
