package com.pelvitra.camview.cap

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.L
import com.pelvitra.camview.R
import com.pelvitra.camview.profile.BoxProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bilan de la page Capacité : combien de vidéos la box affiche en même temps (test réel s'il
 * existe, sinon estimation), le flux HD, et ce que cela donne pour les caméras installées.
 * Fournit aussi la ligne sélectionnable de toute la page.
 */
object Report {

    private const val GREY = 0xFFA1A1A6.toInt()
    private const val GREEN = 0xFF34C759.toInt()
    private const val RED = 0xFFFF6B66.toInt()

    /**
     * Ajoute le bilan à [parent] ; [full] ajoute le détail du banc d'essai. Rend la première
     * ligne (pour le focus), ou null quand il n'y a ni caméra ni mesure.
     */
    fun build(a: Activity, parent: LinearLayout, full: Boolean): View? {
        val n = CameraStore.active(a).size
        val m = BoxCaps.measured(a)
        if (n == 0 && m == null) return null
        parent.addView(TextView(a).apply {
            text = L.t("Capacité de votre box"); setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f); typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(a, 4), dp(a, 8), 0, dp(a, 8))
        })
        val first: View
        // A stored test wins over the estimate; it is flagged once new cameras appear.
        if (m != null) {
            val stale = BoxCaps.needsTest(a)
            val date = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(m.at))
            first = row(a, parent, L.t("Vidéos en direct en même temps"),
                "${m.sub}${if (m.subCapped) "+" else ""} · " +
                    (if (stale) L.t("À revérifier (caméras changées)") else L.t("Vérifiée le") + " " + date),
                if (stale) GREY else GREEN, null)
            row(a, parent, L.t("Caméras en HD (flux principal) en même temps"),
                if (m.mainOk) L.f("Test réel : %1\$d vidéo(s) HD de vos caméras en même temps", m.main)
                else L.t("Test réel : la box ne décode pas le flux HD de vos caméras — utilisez le flux secondaire."),
                if (m.mainOk) GREEN else RED, null)
        } else {
            first = row(a, parent, L.t("Vidéos en direct en même temps"),
                "${BoxCaps.subEstimate(a)} · " + L.t("Estimée"), GREY, null)
        }
        // subCapped: no limit was reached before running out of cameras.
        val limit = if (m == null || m.subCapped) 0 else m.sub
        row(a, parent, L.t("Caméras installées"), when {
            m == null -> L.f("Vous avez %d caméras — lancez le test réel pour confirmer.", n)
            limit == 0 || n <= limit -> L.f("Vous avez %d caméras : tout s'affiche normalement.", n)
            else -> L.f("Vous avez %1\$d caméras : %2\$d en vidéo à la fois, les autres en images.", n, limit)
        }, if (limit in 1 until n) RED else GREY, null)
        if (full) BoxProfile.load(a)?.diagLines()?.forEach { line ->
            parent.addView(TextView(a).apply {
                text = line; setTextColor(GREY); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setPadding(dp(a, 18), 0, dp(a, 18), 0)
            })
        }
        return first
    }

    /** Ligne sélectionnable : libellé à gauche, valeur dans [color] à droite ; OK appelle [onClick]. */
    fun row(a: Activity, parent: LinearLayout, l: String, r: String, color: Int, onClick: (() -> Unit)?): View {
        val v = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.set_row_bg); isFocusable = true; isClickable = true
            setPadding(dp(a, 18), dp(a, 12), dp(a, 18), dp(a, 12))
            if (onClick != null) setOnClickListener { onClick() }
        }
        v.addView(TextView(a).apply {
            text = l; setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(a.resources.getColorStateList(R.color.row_text, a.theme))
            isDuplicateParentStateEnabled = true
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        v.addView(TextView(a).apply {
            text = r; setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); gravity = Gravity.END
            // The default grey follows the row's focus like the other pages; given colours stay.
            if (color == GREY) setTextColor(a.resources.getColorStateList(R.color.row_value, a.theme))
            else setTextColor(color)
            isDuplicateParentStateEnabled = true
            setPadding(dp(a, 16), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        parent.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(a, 4) })
        return v
    }

    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()
}
