/*
 * Builds the licence screen in code for non-Play builds. It shows a scrolling column with a
 * heading, a status text from Access.state, this box's code as text and QR, a code field and
 * action buttons. Activation takes one of two routes: License.activate on the typed code, or a
 * local page that LicShare serves for a phone. Both routes end in activated(). blockedAtOpen is
 * captured in onCreate and sharing is set by phone(); both are read when the screen closes, to
 * pick what opens next and whether LicShare must be stopped. In Play builds onCreate hands the
 * activity to PremiumScreen and returns early.
 */
package com.pelvitra.camview

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.LicShare
import com.pelvitra.camview.lic.License

/**
 * Écran de licence. Édition Play : l'écran Premium. Sinon : état des droits, code de
 * cette box, saisie d'un code à la télécommande ou activation depuis le téléphone.
 *
 * Ouvert par BaseActivity (bloqué, ou une fois à la fin de l'essai / du code d'un an :
 * extra "reason" = trial_end | year_end), par les avis de l'accueil, ou pour la relecture
 * ("playback").
 */
class LicenseActivity : BaseActivity() {

    // Cet écran est justement celui qui débloque.
    override val licenseFree = true

    /**
     * These views are assigned only in the non-Play branch of onCreate, so the Play path must
     * never touch them.
     */
    private lateinit var codeField: EditText
    private lateinit var errorView: TextView
    private lateinit var phoneRow: LinearLayout
    private lateinit var phoneQr: ImageView
    private lateinit var phoneText: TextView
    /**
     * Captured once at creation, since a successful activation makes Access.state no longer
     * blocked, yet activated() still needs the state the screen opened in.
     */
    private var blockedAtOpen = false
    /**
     * Becomes true only after LicShare.start returned a URL, so onDestroy clears and stops sharing
     * only when this screen started it.
     */
    private var sharing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reason = intent.getStringExtra("reason")
        // The return skips L.load and all view building below.
        if (Access.play) { PremiumScreen(this, reason); return }
        L.load(this)
        val st = Access.state(this)
        blockedAtOpen = st.blocked

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(28), dp(48), dp(28))
        }
        setContentView(ScrollView(this).apply { addView(root) })

        // A blocked state wins over the extra, e.g. blocked with reason=trial_end still shows
        // "Licence"; text() passes the chosen heading through L.t.
        root.addView(text(when {
            st.blocked -> "Licence"
            reason == "trial_end" -> "ESSAI DE 7 JOURS TERMINÉ"
            reason == "year_end" -> "LICENCE TERMINÉE"
            else -> "État de la licence"
        }, 26f, R.color.accent, bold = true))
        root.addView(text(status(st), 18f, R.color.text).apply { setPadding(0, dp(10), 0, dp(14)) })

        // Code de la box, à donner à l'installateur (QR : le téléphone le copie).
        val dev = License.deviceCode(this)
        val devRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL }
        devRow.addView(ImageView(this).apply { setImageBitmap(Img.qr(dev, dp(120))) },
            LinearLayout.LayoutParams(dp(120), dp(120)).apply { marginEnd = dp(20) })
        devRow.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text("Code de cette box :", 15f, R.color.muted))
            // Splits after the fourth character for reading, e.g. "ABCD1234" shows as "ABCD-1234";
            // the QR above encodes dev without the hyphen.
            addView(text("${dev.take(4)}-${dev.drop(4)}", 30f, R.color.text, bold = true))
            addView(text("Scannez pour copier le code", 13f, R.color.muted))
        })
        root.addView(devRow)
        root.addView(text("Pour obtenir une licence, contactez votre installateur et donnez-lui le code " +
            "de cet appareil. La licence est liée à cet appareil (3 appareils par licence).", 15f, R.color.muted)
            .apply { setPadding(0, dp(10), 0, dp(14)) })

        // Saisie du code.
        root.addView(text("Saisir le code à la télécommande", 17f, R.color.text, bold = true))
        // Capitals, no suggestions and multi-line let a long code be typed on the remote and wrap
        // instead of scrolling sideways.
        codeField = EditText(this).apply {
            hint = "GC1-…"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setTextColor(resources.getColor(R.color.text))
        }
        root.addView(codeField)
        root.addView(text("Le code commence par GC1- ; les tirets et les espaces sont ignorés.", 13f, R.color.muted))
        // Hidden until activate() or phone() fails; both write their message here.
        errorView = text("", 16f, R.color.text).apply {
            setTextColor(0xFFFF6B6B.toInt()); visibility = View.GONE; setPadding(0, dp(8), 0, 0)
        }
        root.addView(errorView)

        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(16), 0, dp(12)) }
        // Labels are translated here because button(), unlike text(), does not call L.t.
        actions.addView(button(L.t("Activer")) { activate() })
        actions.addView(button(L.t("Activer depuis le téléphone (QR code)")) { phone() })
        // Bloqué : pas d'autre issue que l'activation.
        if (!st.blocked) actions.addView(button(L.t(if (st.free) "Continuer en Gratuit" else "Fermer")) { finish() })
        root.addView(actions)

        // Activation depuis le téléphone : QR de la page locale, affiché à la demande.
        phoneQr = ImageView(this)
        phoneText = text("", 15f, R.color.text)
        phoneRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE }
        phoneRow.addView(phoneQr, LinearLayout.LayoutParams(dp(160), dp(160)).apply { marginEnd = dp(20) })
        phoneRow.addView(phoneText, LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(phoneRow)

        // Puts D-pad focus on "Activer", the first button added to actions.
        actions.getChildAt(0).requestFocus()
    }

    /**
     * For LICENSED, a null endLabel means a lifetime licence, otherwise "Licence 1 an jusqu'au
     * <date>". For FREE, a non-null endLabel reports the end date, otherwise the trial is reported
     * as over. The free camera count comes from Access.FREE_CAMS.
     */
    private fun status(st: Access.State): String = when (st.kind) {
        Access.Kind.BLOCKED ->
            L.t("Cette installation n'a pas de licence : les caméras et la TV sont arrêtées jusqu'à l'activation.")
        Access.Kind.TRIAL -> L.f("Période d'essai : %d jour(s) restant(s)", st.daysLeft) + "\n" +
            L.t("Toutes les fonctions sont ouvertes pendant l'essai.")
        Access.Kind.LICENSED -> L.t("Licence active") + " — " + (st.license?.endLabel()
            ?.let { L.t("Licence 1 an") + " " + L.f("jusqu'au %s", it) } ?: L.t("Licence à vie"))
        Access.Kind.PREMIUM -> L.t("Premium")
        Access.Kind.FREE -> (st.license?.endLabel()?.let { L.t("Licence terminée le") + " " + it }
            ?: L.t("Période d'essai terminée")) + "\n" + L.f("Gratuit (%d caméras)", Access.FREE_CAMS) +
            "\n" + L.t("Rien n'est effacé : un code remet toutes vos caméras.")
    }

    private fun activate() {
        // A null result means success; any other value is a message that is translated and shown,
        // leaving the screen open for another try.
        val err = License.activate(this, codeField.text.toString())
        if (err != null) {
            errorView.text = L.t(err); errorView.visibility = View.VISIBLE
            return
        }
        activated()
    }

    private fun phone() {
        val url = LicShare.start(this)
        // No local network gives no URL, so sharing stays false and nothing is started that
        // onDestroy would need to stop.
        if (url == null) {
            errorView.text = L.t("La TV n'est pas connectée à un réseau local (Wi-Fi ou câble). Saisissez le code à la télécommande.")
            errorView.visibility = View.VISIBLE
            return
        }
        sharing = true
        // La clé acceptée sur le téléphone arrive sur un fil du serveur.
        LicShare.onActivated = { runOnUiThread { if (!isFinishing) activated() } }
        phoneQr.setImageBitmap(Img.qr(url, dp(160)))
        phoneText.text = L.f("Scannez le QR code avec votre téléphone, ou allez sur %s", url)
        phoneRow.visibility = View.VISIBLE
    }

    private fun activated() {
        // License.label is read after activation, so it describes the new licence.
        Toast.makeText(this, L.t("Licence activée") + " — " + License.label(this), Toast.LENGTH_LONG).show()
        // Ouvert bloqué, l'écran d'avant est fermé : on repart de l'accueil.
        if (blockedAtOpen) startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Clearing the callback drops the lambda, and with it the reference to this activity,
        // before the server is stopped.
        if (sharing) { LicShare.onActivated = null; LicShare.stop() }
        super.onDestroy()
    }

    /**
     * Every label goes through L.t; the size is in sp and color is a resource id.
     */
    private fun text(t: String, sp: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = L.t(t); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(resources.getColor(color))
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    /**
     * Applies R.style.TvButton as the default style resource, with wrap-content size and a 12dp
     * end gap between buttons.
     */
    private fun button(t: String, onClick: () -> Unit) = Button(this, null, 0, R.style.TvButton)
        .apply { text = t; gravity = Gravity.CENTER
                 layoutParams = LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(12) }
                 setOnClickListener { onClick() } }

    /**
     * Converts dp to pixels and truncates, e.g. at density 1.5 dp(28) is 42 and dp(7) is 10.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
