package com.pelvitra.camview

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Petit « panneau d'avis » en bas de l'écran, côté fin de ligne,
 * avec un ou plusieurs boutons pilotables à la télécommande.
 *
 * Garde-fou : l'affichage est dans un try/catch, une erreur à ce moment-là
 * ne remonte pas chez l'appelant → l'avis saute juste.
 */
object Notice {

    /** Un bouton : son libellé et ce qu'il fait. */
    class Action(val label: String, val primary: Boolean = false,
                 val run: () -> Unit = {})

    // Dernier avis montré.
    @JvmStatic @Volatile var lastDialog: Dialog? = null

    // Le titre du dernier avis montré.
    @JvmStatic @Volatile var lastTitle: String? = null

    /**
     * Affiche l'avis. Renvoie le dialog (ou null si on n'a rien montré).
     *
     * @param icon    un petit emoji/glyphe pour l'identité (✓ 🔌 …)
     * @param title   la phrase principale
     * @param body    une ligne de détail optionnelle (vide = masquée)
     * @param actions 0 ou plusieurs boutons ; le focus va au premier bouton
     *                principal, sinon au premier bouton.
     */
    fun show(a: Activity, icon: String, title: String, body: String,
             actions: List<Action>): Dialog? {
        // Écran en train de se fermer : on n'affiche rien.
        if (a.isFinishing) {
            Diag.log("Avis « $title » non affiché (écran en train de se fermer)")
            return null
        }
        val density = a.resources.displayMetrics.density
        // This converts dp to pixels and truncates. For example, at density 2.0, dp(22) = 44 px.
        fun dp(i: Int) = (i * density).toInt()

        val d = Dialog(a)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // --- Contenu : icône à gauche, texte à droite, boutons dessous ---
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(22), dp(18), dp(22), dp(18))
            background = GradientDrawable().apply {
                setColor(0xF7121316.toInt())          // sombre, presque opaque
                cornerRadius = dp(18).toFloat()
                // The border is white at alpha 0x33.
                setStroke(dp(1), 0x33FFFFFF)
            }
            // Sens de lecture suivant la langue (hébreu/arabe : de droite à gauche).
            layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL
                              else View.LAYOUT_DIRECTION_LTR
        }
        val icoView = TextView(a).apply {
            text = icon
            textSize = 26f
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 0, dp(14), 0)
        }
        row.addView(icoView)

        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
        }
        col.addView(TextView(a).apply {
            text = title
            textSize = 19f
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
        })
        if (body.isNotEmpty()) {
            col.addView(TextView(a).apply {
                text = body
                textSize = 15f
                setTextColor(0xFFC9CAD0.toInt())
                setPadding(0, dp(4), 0, 0)
            })
        }

        // --- Les boutons : la télécommande les parcourt, la touche valide ---
        val btnRow = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(14), 0, 0)
        }
        var firstBtn: View? = null
        var primaryBtn: View? = null
        for (act in actions) {
            val b = Button(a).apply {
                text = act.label
                isAllCaps = false
                textSize = 15f
                setTextColor(0xFFFFFFFF.toInt())
                // minHeight and minimumHeight are separate limits, and both must be 0 for the
                // button to shrink to its padding plus text.
                minHeight = 0; minimumHeight = 0
                setPadding(dp(20), dp(10), dp(20), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(22).toFloat()
                    setColor(if (act.primary) 0xFFE3051B.toInt() else 0xFF2A2B30.toInt())
                }
                // Anneau blanc au focus : le bouton sélectionné à la télécommande se voit.
                onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    (v.background as GradientDrawable).setStroke(if (hasFocus) dp(3) else 0, 0xFFFFFFFF.toInt())
                }
                setOnClickListener {
                    // The dialog is dismissed before the action runs, and a failed dismiss is
                    // ignored, so the action always runs.
                    try { d.dismiss() } catch (e: Throwable) {}
                    act.run()
                }
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT)
            // marginEnd rather than a right margin keeps the gap on the trailing side in RTL.
            lp.marginEnd = dp(12)
            btnRow.addView(b, lp)
            if (firstBtn == null) firstBtn = b
            // Only the first primary action is kept for focus, even if several are marked primary.
            if (act.primary && primaryBtn == null) primaryBtn = b
        }
        col.addView(btnRow)

        // Width 0 with weight 1 gives the text column all the space left after the icon.
        row.addView(col, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        d.setContentView(row)

        // --- Placement en bas, côté fin de ligne, sans assombrir le fond ---
        d.window?.apply {
            // A transparent window background leaves only the rounded drawable visible, with no
            // default frame behind the corners.
            setBackgroundDrawable(ColorDrawable(0))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setGravity(Gravity.BOTTOM or Gravity.END)
            val lp = attributes
            // The width is the smaller of 560 dp and 60% of the screen. For example, at density 2
            // on 1920 px: min(1120, 1152) = 1120 px.
            val wCap = minOf(dp(560), (a.resources.displayMetrics.widthPixels * 0.6f).toInt())
            lp.width = wCap
            // With BOTTOM|END gravity, x and y are offsets inward from that corner.
            lp.x = dp(32)
            lp.y = dp(32)
            attributes = lp
        }

        return try {
            d.show()
            // Le focus va au bouton principal s'il y en a un, sinon au premier.
            (primaryBtn ?: firstBtn)?.requestFocus()
            // These are recorded only after show() succeeds, so a failed display leaves the
            // previous values. Earlier dialogs are not dismissed here.
            lastTitle = title
            lastDialog = d
            Diag.log("Avis : « $title »")
            d
        } catch (e: Throwable) {
            // Fenêtre perdue entre-temps → on n'insiste pas.
            Diag.log("Avis « $title » non affiché (${e.javaClass.simpleName})")
            null
        }
    }
}
