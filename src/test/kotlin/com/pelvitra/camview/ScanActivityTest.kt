package com.pelvitra.camview

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelvitra.camview.stubs.CameraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The camera screen, on a TV screen, against a Dahua stand-in answering discovery on 127.0.0.1, the box's network here. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ScanActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var stand: CameraStandIn? = null

    @Before fun lan() { NetCheck.testNets = listOf("127.0.0.1/32") }
    @After fun close() { NetCheck.testNets = null; stand?.close() }

    private fun dahua() = CameraStandIn(CameraStandIn.Make.DAHUA, 0, "admin", "s3cret").answerDiscovery().also { stand = it }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // assertTrue with the label reports which wait ran out once 30 seconds pass.
        while (!ok()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    /**
     * Depth-first walk that returns every view of the given type, the root first, then its
     * children in order.
     */
    private fun <T : View> views(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * First non-button TextView holding the text; texts of 400 characters or more are skipped.
     */
    private fun ScanActivity.row(part: String) = views(window.decorView, TextView::class.java).first { it.text.contains(part) && it.text.length < 400 && it !is Button }
    private fun ScanActivity.press(label: String) = views(window.decorView, Button::class.java).first { it.text == L.t(label) }.performClick()
    private fun pick(d: Dialog, label: String) {
        val out = ArrayList<View>()
        // Dialog entries are found by content description, not by shown text.
        d.window!!.decorView.findViewsWithText(out, L.t(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        out.first().performClick()
    }

    @Test
    fun scanShowsTheStandInThenAddsItOnlyWithItsCredentials() {
        val s = dahua()
        val a = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // The scan is over when the status reports one device.
        until("scan") { a.status.text == L.f("%d appareil(s) trouvé(s).", 1) }
        val line = a.row("MAC ").text.toString()
        assertTrue(line, line.contains(Brand.DAHUA.label) && line.contains(s.model) && line.contains("MAC ${s.mac}"))

        a.row("MAC ").performClick()
        a.press("Ajouter la sélection")
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        // Index 1 is the second EditText in the add dialog, the common password field.
        val commonPass = views(dlg.window!!.decorView, EditText::class.java)[1]
        commonPass.setText("wrong")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A wrong password adds nothing, and the store stays empty.
        until("refused") { a.status.text == L.f("%d caméra(s) ajoutée(s).", 0) }
        assertTrue(CameraStore.load(ctx).isEmpty())

        // The same dialog's views are used again for the second try.
        commonPass.setText("s3cret")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("added") { a.status.text == L.f("%d caméra(s) ajoutée(s).", 1) }
        val cam = CameraStore.load(ctx).single()
        assertEquals(listOf("127.0.0.1", "s3cret", s.mac), listOf(cam.host, cam.password, cam.mac))
        assertEquals(Brand.DAHUA, cam.brand)
        // Once added, the device row is marked as already added.
        assertTrue(a.row("MAC ").text.contains(L.t("Déjà ajoutée")))
    }

    @Test
    fun cameraFoundAtAnotherAddressWithItsMacIsOfferedItAndMoved() {
        val s = dahua()
        // Where the camera was before; the screen never connects to it, it only compares MACs.
        CameraStore.save(ctx, listOf(Camera(name = "Entrée", brand = Brand.DAHUA, host = "127.0.0.2",
            password = "s3cret", httpPort = s.httpPort, mac = s.mac.lowercase().replace(':', '-'))))
        val a = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // The move offer shows up as a dialog as soon as the scan matches the MAC.
        until("offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        pick(ShadowDialog.getLatestDialog(), "Mettre à jour l'adresse")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("127.0.0.1", CameraStore.load(ctx).single().host)
        assertEquals(L.f("Adresse mise à jour : %s → %s", "127.0.0.2", "127.0.0.1"), a.status.text)
    }

    @Test
    fun twoCamerasDisabledAndOneDeletedInBulk() {
        CameraStore.save(ctx, listOf("Porte", "Jardin", "Garage").map { Camera(name = it, brand = Brand.HIKVISION, host = "127.0.0.1") })
        val a = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        until("scan") { a.status.text == L.t("Aucun appareil trouvé. Vérifiez que la box est sur le même réseau/VLAN que les caméras.") }
        a.row("Porte").performClick(); a.row("Jardin").performClick()
        a.press("Activer / couper")
        // One confirmation per camera.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { pick(it, "Désactiver") }
        assertEquals(listOf(false, false, true), CameraStore.load(ctx).map { it.enabled })

        // Porte and Jardin are still selected from the step above, so clicking them clears them.
        // Only Garage ends up selected, as the result of the delete shows.
        a.row("Porte").performClick(); a.row("Jardin").performClick(); a.row("Garage").performClick()
        a.press("Supprimer la sélection")
        pick(ShadowDialog.getLatestDialog(), "Supprimer")
        assertEquals(listOf("Porte", "Jardin"), CameraStore.load(ctx).map { it.name })
        assertEquals(L.f("%d caméra(s) supprimée(s).", 1), a.status.text)
        // A row starting with ☑ is selected; Porte's row is left unselected after the delete.
        assertFalse(a.row("Porte").text.startsWith("☑"))
    }
}
