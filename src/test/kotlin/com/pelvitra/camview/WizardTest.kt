/*
 * Runs WizardActivity, the first-start wizard that HomeActivity opens while the saved settings do
 * not mark it done. Through Screen helpers it clicks its steps by text, sets a PIN in the dialog
 * from Lock.askPin and waits for the preparation step to finish its checks. Then it checks the
 * saved AppSettings and the next screen that is started. Each test starts from settings that are
 * French only.
 */
package com.pelvitra.camview

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Fresh settings with French only, so wizardDone starts false and the labels match.
     */
    @Before fun french() { AppSettings(language = "fr").save(ctx) }

    @Test
    fun firstStartRunsTheWizardToItsEndAndNotAgain() {
        // Two cameras whose URLs carry DemoCam.MARK, so the wizard finds two cameras already there
        // and the preparation probes both.
        CameraStore.save(ctx, listOf(
            Camera(name = "Entrée", brand = Brand.CUSTOM, port = 0, username = "", customUrl = DemoCam.MARK),
            Camera(name = "Jardin", brand = Brand.CUSTOM, port = 0, username = "", customUrl = DemoCam.MARK + "/jardin")))
        DemoCam.init(ctx)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The first launch goes to the wizard.
        val started = shadowOf(home.get()).nextStartedActivity
        assertEquals(WizardActivity::class.java.name, started.component!!.className)

        val w = Robolectric.buildActivity(WizardActivity::class.java, started).setup().get()
        Screen.click(w, "Commencer")
        Screen.click(w, "Suivant")                      // nom du lieu
        Screen.click(w, "Suivant")                      // deux caméras déjà là
        // Préparation : banc d'essai, sondage des deux caméras de démo, plan d'affichage
        Screen.until("the preparation") { "Affichage optimisé pour votre appareil" in Screen.texts(w) }
        assertTrue(Screen.texts(w).contains("Toutes les caméras répondent"))
        Screen.click(w, "Suivant")
        Screen.click(w, "Code PIN de protection")
        Screen.enterPin("246810")
        Screen.click(w, "Lancer au démarrage de la box")
        Screen.click(w, "Écran au lancement")
        // After the three choices the rows show the PIN as set, autostart on and the mosaic as
        // start screen.
        assertTrue(Screen.texts(w).containsAll(listOf("Activé", "Oui", "Mosaïque des caméras")))
        Screen.click(w, "Suivant")
        Screen.click(w, "Terminer")

        val s = AppSettings.load(ctx)
        // Finishing saves wizardDone, autostart, "mosaic" as start screen and the PIN's hash.
        assertEquals(listOf(true, true, "mosaic", Lock.hash("246810")), listOf(s.wizardDone, s.autostart, s.startScreen, s.pinHash))
        assertTrue(w.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(w).nextStartedActivity.component!!.className)
        // Le lancement suivant ouvre l'écran choisi, plus l'assistant.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, shadowOf(again.get()).nextStartedActivity.component!!.className)
        // Only one activity is started: the mosaic, and the wizard does not start again.
        assertNull(shadowOf(again.get()).nextStartedActivity)
        // The home screens stop watching the camera store for the tests that follow.
        listOf(home, again).forEach { it.pause().stop().destroy() }
    }

    @Test
    fun aShortPinIsRefused() {
        val w = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        Screen.click(w, "Assistant détaillé")      // chaque vérification à part : rien ne tourne seul
        // Step 0 needs "Commencer", and every later step "Suivant", until the PIN row shows.
        while ("Code PIN de protection" !in Screen.texts(w)) Screen.click(w, if (w.step == 0) "Commencer" else "Suivant")
        Screen.click(w, "Code PIN de protection")
        // Five digits is one short of the 6 to 8 the wizard accepts.
        Screen.enterPin("12345")
        assertEquals("Le code doit faire 6 à 8 chiffres", ShadowToast.getTextOfLatestToast())
        // The refused PIN leaves the hash empty, and the row shows "Aucun".
        assertEquals("", AppSettings.load(ctx).pinHash)
        assertTrue(Screen.texts(w).contains("Aucun"))
    }
}
