/*
 * Builds a purchase screen entirely in code and installs it as the activity's content as soon as
 * it is constructed. The init block lays out a header, a status line, a free-versus-Premium table,
 * two purchase buttons and a row of secondary actions, then calls refresh, autofocus and
 * loadPrices in that order. refresh turns the access state, the Premium record and the price map
 * into the status text and the button visibility, and loadPrices and after call it again once
 * their asynchronous results arrive. A shared busy flag makes button clicks do nothing while a
 * purchase, confirmation or restore callback is pending. Results are reported through dialogs
 * built by message.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.License
import com.pelvitra.camview.lic.Premium
import com.pelvitra.camview.lic.Shop
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Écran Premium, construit sans XML. Deux produits :
 *   · Premium 1 an (abonnement Play, se gère dans Google Play) ;
 *   · Premium à vie, un seul achat.
 * Les prix affichés sont ceux que renvoie Google Play.
 */
class PremiumScreen(
        private val activity: Activity,
        /** Raison de l'ouverture (ex. "playback"), ou null depuis le menu. */
        private val reason: String?,
) {
    /**
     * dp multiplies by the display density and truncates, so at density 2.0 dp(48) gives 96
     * pixels, and at 1.5 dp(7) gives 10 (10.5 truncated).
     */
    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    /**
     * Single vertical column that receives every section in the order init adds them. It is later
     * wrapped in a ScrollView, so content taller than the screen can scroll.
     */
    private val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(48), dp(30), dp(48), dp(30))
        setBackgroundColor(0xFF0B0B0D.toInt())
    }
    /**
     * Rewritten on every refresh call, so it always reflects the latest access state.
     */
    private val status = TextView(activity).apply {
        setTextColor(0xFFE5E5EA.toInt())
        textSize = 18f
        setPadding(0, dp(8), 0, dp(16))
    }
    /**
     * Both purchase buttons get weight 1. When refresh hides one of them, the remaining button
     * takes the whole row.
     */
    private val buyRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * Transient progress or availability line, written by loadPrices, confirm, restore and
     * showDevices, and cleared by after and by the device fetch callback.
     */
    private val note = TextView(activity).apply {
        setTextColor(0xFFA1A1A6.toInt())
        textSize = 14f
        setPadding(0, dp(10), 0, 0)
    }

    /**
     * Maps a product id to a price string. It stays empty until the price callback fires. refresh
     * looks up "premium_annuel" and "premium_a_vie", and a missing key just leaves that label
     * without a price.
     */
    private var prices: Map<String, String> = emptyMap()
    /**
     * Set true before a purchase, claim or restore starts, and reset at the start of its callback.
     * While it is true, every button built by btn ignores clicks.
     */
    private var busy = false

    // Focus initial : "Mes appareils" si Premium est ouvert, sinon "Premium 1 an".
    private lateinit var yearBtn: Button
    /**
     * These buttons are assigned in init before refresh and autofocus read them, so neither may
     * run earlier.
     */
    private lateinit var lifeBtn: Button
    private lateinit var devicesBtn: Button

    /**
     * The order matters here: the buttons must exist before refresh and autofocus touch them, and
     * the content view must be set before focus is requested.
     */
    init {
        // Langue de l'appli.
        L.load(activity)

        // En-tête (non traduit).
        root.addView(TextView(activity).apply {
            text = "GraviCam Premium"; setTextColor(0xFFFFFFFF.toInt()); textSize = 28f
            typeface = Typeface.DEFAULT_BOLD
        })
        root.addView(status)

        // Tableau gratuit ↔ Premium.
        root.addView(table())

        // The product ids passed to buy are the same keys refresh uses for prices and lifetime
        // ownership.
        yearBtn = btn(buyRow, L.t("Premium 1 an"), primary = true) { buy("premium_annuel") }
        lifeBtn = btn(buyRow, L.t("Premium à vie"), primary = true) { buy("premium_a_vie") }
        root.addView(buyRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })

        // The restore and diagnostic buttons are not kept in fields because refresh never changes
        // them.
        val other = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        btn(other, L.t("Restaurer mes achats")) { restore() }
        devicesBtn = btn(other, L.t("Mes appareils")) { showDevices(null) }
        btn(other, L.t("Diagnostic")) { DiagReport.choose(activity) }
        root.addView(other, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        root.addView(note)

        // Tout le contenu scrolle.
        activity.setContentView(ScrollView(activity).apply {
            addView(root)
            setBackgroundColor(0xFF0B0B0D.toInt())
        })
        // Applied to the whole window, so the horizontal rows are mirrored when the right-to-left
        // flag is set.
        activity.window.decorView.layoutDirection =
                if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        // refresh runs first so the labels appear without prices. loadPrices' callback runs
        // refresh again once prices arrive.
        refresh()
        autofocus()
        loadPrices()
        Diag.log("Premium : écran ouvert (${reason ?: "menu"}) — ${Access.label(activity)}")
    }

    /** Focus sur l'action principale, reposé une fois la vue prête s'il s'est perdu. */
    private fun autofocus() {
        // With PREMIUM access, refresh hides yearBtn and shows devicesBtn, so the focus target
        // follows the same rule and never lands on a hidden button.
        val target = when (Access.state(activity).kind) {
            Access.Kind.PREMIUM -> devicesBtn
            else -> yearBtn
        }
        // Requests focus immediately, then once more from a posted task after the current layout
        // pass, but only if the first request did not hold.
        fun settle() {
            target.requestFocusFromTouch()
            target.post { if (!target.isFocused) target.requestFocusFromTouch() }
        }
        settle()
    }

    /** Tableau gratuit ↔ Premium, libellés traduits ici. */
    private fun table(): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(0xFF1C1C1E.toInt()) }
        setPadding(dp(20), dp(12), dp(20), dp(12))

        // The empty left cell keeps the header aligned with the three columns of the rows below.
        line(this, "", L.t("Gratuit"), "Premium", head = true)
        // The counts here are display text only. The free camera count 2 is repeated in refresh's
        // texts and the device count 4 in showDevices, so change them together.
        line(this, L.t("Caméras"), "2", "16")
        line(this, L.t("Alerte vidéo par-dessus la TV et les autres applis"), "—", "✓")
        line(this, L.t("Relecture des enregistrements"), "—", "✓")
        line(this, L.t("Mosaïque, plein écran, accueil, événements"), "✓", "✓")
        line(this, L.f("Un achat pour %d appareils (même compte Google)", 4), "—", "✓")
    }

    /** [left], [mid], [right] : libellés déjà prêts. */
    private fun line(parent: LinearLayout, left: String, mid: String, right: String, head: Boolean = false) {
        // The left cell has weight 3 and the two value cells weight 1 each, so the label takes
        // three fifths of the width. Header rows use grey, smaller bold text with a yellow Premium
        // column; body rows use a green Premium column.
        parent.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(7), 0, dp(7))
            cell(left, 3f, if (head) 0xFFA1A1A6.toInt() else 0xFFF2F2F7.toInt(), if (head) 15f else 17f, bold = head, center = false)
            cell(mid, 1f, if (head) 0xFFA1A1A6.toInt() else 0xFFD1D1D6.toInt(), if (head) 15f else 17f, bold = head, center = true)
            cell(right, 1f, if (head) 0xFFFFD60A.toInt() else 0xFF30D158.toInt(), if (head) 15f else 17f, bold = head, center = true)
        })
    }

    /**
     * Width 0 with a weight makes LinearLayout share the row by weight rather than by text length.
     */
    private fun LinearLayout.cell(text: String, weight: Float, color: Int, size: Float, bold: Boolean, center: Boolean) {
        addView(TextView(activity).apply {
            this.text = text; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            gravity = if (center) Gravity.CENTER else Gravity.START
        }, LinearLayout.LayoutParams(0, -2, weight))
    }

    /**
     * Appends the styled button to parent with weight 1 plus end and bottom margins, and returns
     * it so callers can keep a reference. Primary buttons are red.
     */
    private fun btn(parent: LinearLayout, t: String, primary: Boolean = false, act: () -> Unit): Button {
        return Button(activity).apply {
            text = t; isAllCaps = false; textSize = 17f
            setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFFF2F2F7.toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(if (primary) 0xFFE00010.toInt() else 0xFF2C2C2E.toInt())
            }
            setPadding(dp(20), dp(14), dp(20), dp(14))
            // Le focus se voit : contour blanc.
            setOnClickListener { if (!busy) act() }
            // The cast holds because each button receives its own GradientDrawable just above.
            // Focus draws a 3dp white stroke, and losing focus sets the stroke width back to 0.
            setOnFocusChangeListener { v, f ->
                (v.background as GradientDrawable).setStroke(if (f) dp(3) else 0, 0xFFFFFFFF.toInt())
            }
        }.also { parent.addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { setMarginEnd(dp(12)); bottomMargin = dp(12) }) }
    }

    // ------------------------------------------------------------ état
    fun refresh() {
        // Example: TRIAL with daysLeft 3 shows the trial label with the count 3, then a line about
        // staying free with 2 cameras. For a yearly PREMIUM record, the expiry timestamp is shown
        // as dd/MM/yyyy. A null record under PREMIUM access shows the pending-confirmation text.
        val a = Access.state(activity)
        val p = Premium.current(activity)
        status.text = when (a.kind) {
            Access.Kind.PREMIUM -> "✓ " + when {
                p == null -> L.t("Premium (en attente de confirmation)")
                p.lifetime -> L.t("Premium à vie")
                else -> L.t("Premium 1 an") + " — " +
                        L.f("jusqu'au %s",
                                SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(p.expires)))
            }
            Access.Kind.TRIAL -> L.t("Essai Premium") + " : " +
                    L.f("%d jour(s) restant(s)", a.daysLeft) + "\n" +
                    L.f("Ensuite, GraviCam reste gratuit avec %d caméras.", 2)
            else -> buildString {
                // Only the reason "playback" adds the explanatory line. Null or any other reason
                // shows just the free-tier sentence.
                if (reason == "playback") append(L.t("La relecture des enregistrements fait partie de Premium.")).append("\n")
                append(L.f("Vous utilisez GraviCam Gratuit (%d caméras).", 2))
            }
        }
        // On n'offre pas deux fois le même achat.
        val own = a.kind == Access.Kind.PREMIUM
        // own hides the yearly offer, and owns hides the lifetime offer. So a yearly subscriber
        // still sees the lifetime button, while a lifetime owner sees neither. Lifetime ownership
        // is detected either from the current record or from the stored product id.
        val owns = p?.lifetime == true ||
                Premium.product(activity) == "premium_a_vie"
        yearBtn.visibility = if (own) View.GONE else View.VISIBLE
        lifeBtn.visibility = if (owns) View.GONE else View.VISIBLE
        devicesBtn.visibility = if (own) View.VISIBLE else View.GONE

        // Les libellés portent le prix s'il est connu (renvoyé par Google Play).
        yearBtn.text = L.t("Premium 1 an") + (prices["premium_annuel"]?.let { "\n$it / " + L.t("an") } ?: "")
        lifeBtn.text = L.t("Premium à vie") + (prices["premium_a_vie"]?.let { "\n$it" } ?: "")
    }

    /**
     * Without a shop, only the unavailable note is shown and no callback is ever registered. In
     * the callback, an empty map is treated as Play being unavailable, and refresh then puts any
     * prices into the labels.
     */
    private fun loadPrices() {
        val s = Shop.get(activity)
        if (s == null) return unavailable()
        note.text = L.t("Connexion à Google Play…")
        s.prices(activity) { p ->
            if (activity.isFinishing) return@prices
            prices = p
            if (p.isEmpty()) unavailable()
            else note.text = L.t("Paiement par Google Play. L'abonnement d'un an se gère dans Google Play.")
            refresh()
        }
    }

    private fun unavailable() {
        note.text = L.t(
                "Google Play n'est pas disponible sur cet appareil : l'achat n'est pas possible ici.")
    }

    // ------------------------------------------------------------ achat
    private fun buy(product: String) {
        // Returns before setting busy when there is no shop. busy is reset at the start of the
        // callback, before the finishing check, so the flag never stays set.
        val s = Shop.get(activity) ?: return unavailable()
        busy = true
        Diag.log("Premium : achat de $product demandé")
        s.buy(activity, product) { r, a ->
            busy = false
            if (activity.isFinishing) return@buy
            Diag.log("Premium : achat de $product → $r")
            when (r) {
                // OK with an owned purchase goes to the server claim. OK without one, and ALREADY,
                // fall back to restore. The remaining results only show a dialog or do nothing.
                Shop.Result.OK -> if (a != null) confirm(a) else restore()
                Shop.Result.PENDING -> message(L.t("Paiement en attente"),
                        L.t("Google Play attend la fin du paiement. Premium s'ouvrira dès qu'il sera confirmé."))
                Shop.Result.ALREADY -> restore()
                Shop.Result.UNAVAILABLE -> message(L.t("Achat impossible"),
                        L.t("Ce produit n'est pas disponible sur Google Play pour le moment."))
                Shop.Result.ERROR -> message(L.t("Achat impossible"),
                        L.t("Google Play a refusé l'achat. Réessayez plus tard."))
                else -> Unit
            }
        }
    }

    /**
     * The purchase is acknowledged only after the claim callback returns, whatever status it
     * reports; after then chooses the message to show.
     */
    private fun confirm(a: Shop.Owned) {
        busy = true; note.text = L.t("Confirmation de l'achat…")
        Premium.claim(activity, a) { st ->
            busy = false
            // Le jeton s'acquitte une fois la réponse du serveur reçue.
            Shop.get(activity)?.acknowledge(activity, a)
            after(st)
        }
    }

    fun restore() {
        busy = true; note.text = L.t("Recherche de vos achats sur Google Play…")
        Premium.refresh(activity, true) { st -> busy = false; after(st) }
    }

    /**
     * Common exit for claim and restore. The screen is refreshed and the note cleared before any
     * dialog appears. Ok finishes the activity once OK is tapped, and Limit opens the device list
     * that the server returned.
     */
    private fun after(st: Premium.Status) {
        if (activity.isFinishing) return
        refresh(); note.text = ""
        when (st) {
            is Premium.Status.Ok -> message("✓ " + L.t("Premium activé"),
                    Premium.current(activity)?.let { Premium.label(it) } ?: "Premium") { activity.finish() }
            is Premium.Status.Limit -> showDevices(st.devices)
            is Premium.Status.NoPurchase ->
                message(L.t("Aucun achat"),
                        L.t("Aucun achat Premium n'a été trouvé pour le compte Google de cet appareil."))
            is Premium.Status.PlayUnavailable -> unavailable()
            is Premium.Status.Offline -> message(
                    L.t("Serveur injoignable"),
                    if (Access.state(activity).kind == Access.Kind.PREMIUM)
                        L.t("Premium est ouvert. La confirmation se fera automatiquement dès que l'appareil sera en ligne.")
                    else L.t("Vérifiez la connexion Internet, puis réessayez."))
            is Premium.Status.Error ->
                message(L.t("Achat non confirmé"), st.why)
        }
    }

    // ------------------------------------------------------------ appareils
    /**
     * Liste des appareils inscrits à la licence, avec retrait d'un appareil. [full]
     * n'est fourni que lorsque la limite d'appareils est atteinte : on le dit
     * clairement, et le retrait mène ensuite vers une restauration.
     */
    fun showDevices(full: List<Premium.DeviceInfo>?) {
        // The current device is matched by code, ignoring case. It is labelled as this device and
        // gets no remove button.
        fun open(list: List<Premium.DeviceInfo>) {
            val mine = License.deviceCode(activity)
            val body = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(8), dp(24), 0)
            }
            body.addView(TextView(activity).apply {
                // A non-null full list means the limit was reached. Otherwise the header shows a
                // count, for example 3 devices gives 3 out of 4.
                text = if (full != null)
                    L.f("Cet achat est déjà utilisé sur %d appareils. Retirez-en un pour utiliser celui-ci.", 4)
                else L.f("%d appareil(s) sur %d.", list.size, 4)
                setTextColor(0xFFF2F2F7.toInt()); textSize = 16f; setPadding(0, 0, 0, dp(10))
            })
            // Declared before the loop and assigned after show, so the remove callbacks, which run
            // after a click, can dismiss the dialog.
            var dlg: AlertDialog? = null
            for (d in list) {
                // A lastSeen of 0 or less leaves seen empty, so no date line is added.
                val seen = if (d.lastSeen > 0)
                    SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(d.lastSeen)) else ""
                val me = d.code.equals(mine, ignoreCase = true)
                body.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(activity).apply {
                        // A blank name falls back to the device code.
                        text = (d.name.ifBlank { d.code }) +
                                (if (me) "  (" + L.t("cet appareil") + ")" else "") +
                                (if (seen.isNotEmpty()) "\n" + L.f("vu le %s", seen) else "")
                        setTextColor(0xFFE5E5EA.toInt()); textSize = 15f
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    if (!me) addView(Button(activity).apply {
                        text = L.t("Retirer"); isAllCaps = false
                        setOnClickListener {
                            // On success in the limit case, restore retries the claim now that a
                            // slot is free. Otherwise the list is fetched again.
                            Premium.release(activity, d.code) { err ->
                                dlg?.dismiss()
                                if (err != null) {
                                    message(L.t("Retrait impossible"), err)
                                } else if (full != null) restore() else showDevices(null)
                            }
                        }
                    })
                })
            }
            dlg = AlertDialog.Builder(activity, R.style.CamDialog)
                .setTitle(L.t("Mes appareils"))
                .setView(body)
                .setPositiveButton(L.t("Fermer"), null)
                .show()
        }
        // A supplied list opens immediately without a network call. A null result from the fetch
        // is reported as the server being unreachable.
        if (full != null) return open(full)
        note.text = L.t("Liste des appareils…")
        Premium.devices(activity) { list ->
            note.text = ""
            if (list == null) message(L.t("Serveur injoignable"),
                    L.t("Vérifiez la connexion Internet, puis réessayez."))
            else open(list)
        }
    }

    /**
     * Shows nothing once the activity is finishing. The callback then runs only when OK is tapped.
     */
    private fun message(title: String, msg: String, then: (() -> Unit)? = null) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity, R.style.CamDialog).setTitle(title).setMessage(msg)
            .setPositiveButton(L.t("OK")) { _, _ -> then?.invoke() }.show()
    }
}
