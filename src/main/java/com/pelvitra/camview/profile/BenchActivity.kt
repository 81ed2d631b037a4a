package com.pelvitra.camview.profile

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.pelvitra.camview.BaseActivity
import com.pelvitra.camview.CamPlayer
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.R

/**
 * Écran du banc d'essai (Capacité → Analyser la box) : lance BoxBench dans un fil séparé,
 * montre l'avancement sur ses étapes puis le profil enregistré. RETOUR ou la sortie de
 * l'écran interrompt la mesure.
 */
class BenchActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var cancel = false
    private var running = false
    private lateinit var bar: ProgressBar
    private lateinit var stepTxt: TextView
    private lateinit var detail: TextView
    private lateinit var title: TextView
    private lateinit var result: TextView
    private lateinit var again: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.load(this)
        val d = resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        fun tv(sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(4), 0, dp(4))
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(64), dp(36), dp(64), dp(30))
            layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        }
        title = tv(30f, 0xFFFFFFFF.toInt(), true).apply { text = L.t("Analyse de la box") }
        body.addView(title)
        body.addView(tv(16f, 0xFFD5D6DB.toInt()).apply {
            text = L.t("2 minutes au plus. L'écran reste noir ou fixe pendant la mesure, c'est normal.")
        })
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        body.addView(bar)
        stepTxt = tv(18f, 0xFFFFFFFF.toInt(), true).also { body.addView(it) }
        detail = tv(15f, 0xFFA1A1A6.toInt()).also { body.addView(it) }
        result = tv(15f, 0xFFD5D6DB.toInt()).also { body.addView(it) }
        again = Button(this, null, 0, R.style.TvButton).apply {
            text = L.t("Recommencer la mesure"); setBackgroundResource(R.drawable.btn_bg)
            setOnClickListener { start() }
        }
        body.addView(again, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFF101418.toInt()); addView(body) })
        start()
    }

    private fun start() {
        if (running) return
        running = true; cancel = false
        title.text = L.t("Analyse de la box")
        result.text = ""; bar.progress = 0; again.visibility = View.GONE
        val app = applicationContext
        Thread({
            val p = try {
                BoxBench.run(app, { f, msg ->
                    handler.post {
                        bar.progress = (f * 1000).toInt()
                        stepTxt.text = L.f("Étape %1\$d sur %2\$d", minOf(BoxBench.STEPS, (f * BoxBench.STEPS).toInt() + 1), BoxBench.STEPS)
                        detail.text = msg
                    }
                }, { cancel })
            } catch (e: Throwable) {
                Diag.log("Banc d'essai : échec (${e.javaClass.simpleName}: ${e.message})"); null
            }
            // Le nouveau profil vaut tout de suite pour le lecteur, comme au démarrage (Diag.init).
            if (p != null) {
                p.hwTotal().takeIf { it > 0 }?.let { CamPlayer.setHwTotalMeasured(it) }
                CamPlayer.setMixRefused(p.mixRefused())
            }
            handler.post { running = false; if (!isFinishing) show(p) }
        }, "bench").start()
    }

    private fun show(p: BoxProfile?) {
        bar.progress = 1000
        again.visibility = View.VISIBLE; again.requestFocus()
        title.text = L.t(if (p == null || p.partial) "Mesure incomplète" else "Mesure terminée")
        stepTxt.text = p?.summary() ?: ""
        detail.text = if (p == null || p.partial)
            L.t("Les valeurs manquantes seront estimées. Si le pilote vidéo ne répond plus, redémarrez la box puis recommencez la mesure.") else ""
        result.text = p?.diagLines()?.joinToString("\n") ?: ""
    }

    override fun onStop() {
        // Jamais de mesure hors écran.
        cancel = true
        super.onStop()
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        cancel = true
        super.onBackPressed()
    }
}
