/*
 * Keeps the home screen background choice: a fixed list of solid or two-colour choices, an index
 * saved in the "home" SharedPreferences under "bg", a Drawable that paints the saved choice, and a
 * remote-friendly dialog for picking one. index clamps the stored value so drawable and menu can
 * safely index ALL. In the menu, a click calls set, then onApply with the new index, then moves
 * the check mark in place. The open dialog stays in lastMenu until it is dismissed.
 */
package com.pelvitra.camview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

// ── Couleur de fond de l'écran d'accueil ──────────────────────────────
// • Choix MÉMORISÉ (SharedPreferences "home").
// • Couleurs SOMBRES et DOUCES (reposantes pour les yeux).

object HomeBg {

    /**
     * When c2 is null the choice is the solid colour c1; otherwise it is a gradient from c1 to c2.
     */
    class Choice(val name: String, val c1: Int, val c2: Int?)

    /**
     * Order matters: the menu shows indexes 0..4 as solid and 5..9 as gradient, and its spacing
     * rule assumes groups of five, so moving or adding entries means updating both.
     */
    val ALL = listOf(
        // Unis
        Choice("Noir",          0xFF000000.toInt(), null),
        Choice("Graphite",      0xFF15161A.toInt(), null),
        Choice("Bleu nuit",     0xFF0E1624.toInt(), null),
        Choice("Vert sapin",    0xFF0E1814.toInt(), null),
        Choice("Brun doux",     0xFF1A1512.toInt(), null),
        // Dégradés doux
        Choice("Nuit bleue",    0xFF0A1120.toInt(), 0xFF1E3050.toInt()),
        Choice("Aube douce",    0xFF120E16.toInt(), 0xFF2C2033.toInt()),
        Choice("Forêt",         0xFF0A130F.toInt(), 0xFF1D3128.toInt()),
        Choice("Ardoise",       0xFF0D0F12.toInt(), 0xFF2A2E35.toInt()),
        Choice("Sable du soir", 0xFF15110D.toInt(), 0xFF33281D.toInt())
    )

    /**
     * Returns 0 when nothing is saved and clamps stale values, e.g. a stored 12 with ten choices
     * gives 9.
     */
    fun index(ctx: Context): Int =
        ctx.getSharedPreferences("home", Context.MODE_PRIVATE)
            .getInt("bg", 0).coerceIn(0, ALL.size - 1)
    /**
     * i must be a valid index into ALL, because the ALL[i] lookup for the log runs after the value
     * is saved.
     */
    fun set(ctx: Context, i: Int) {
        ctx.getSharedPreferences("home", Context.MODE_PRIVATE)
            .edit().putInt("bg", i).apply()
        Diag.log("Accueil : fond d'écran « ${ALL[i].name} »")
    }

    // Fond de page : couleur unie ou dégradé diagonal du choix mémorisé, avec
    // deux fines lignes verticales à colW des bords gauche et droit.
    fun drawable(ctx: Context, colW: Int): Page =
        Page(ALL[index(ctx)], colW)

    /**
     * Paints the Choice it was built with; a later set() does not change an existing Page, so
     * callers must call drawable again to show a new choice.
     */
    class Page(val c: Choice, private val colW: Int) :
        android.graphics.drawable.Drawable() {
        private val p = android.graphics.Paint()
        private val line = android.graphics.Paint().apply {
            color = 0x0FFFFFFF  // ligne claire discrète
        }
        // Packed width and height the current gradient shader was built for.
        private var shaderFor = 0L  // recalculé seulement si la taille change
        override fun draw(cv: android.graphics.Canvas) {
            val b = bounds
            val w = b.width().toFloat(); val h = b.height().toFloat()
            // The shader must be cleared for the solid colour to show.
            if (c.c2 == null) { p.shader = null; p.color = c.c1 }
            else {
                // Width goes in the high 32 bits and height in the low 32, e.g. 1920x1080 gives
                // (1920 shl 32) or 1080, so a change in either dimension builds a new shader.
                val key = (b.width().toLong() shl 32) or b.height().toLong()
                if (key != shaderFor) {
                    // At 160° the direction is ix ≈ 0.342, iy ≈ 0.940, mostly downward. t is the
                    // size of the bounds projected onto it, e.g. 1920x1080 gives about 657 + 1015
                    // = 1672, so endpoints centred on the middle run corner to corner.
                    val ang = Math.toRadians(160.0)
                    val ix = kotlin.math.sin(ang).toFloat()
                    val iy = (-kotlin.math.cos(ang)).toFloat()
                    val t = Math.abs(w * ix) + Math.abs(h * iy)
                    val cx = b.left + w / 2; val cy = b.top + h / 2
                    p.shader = android.graphics.LinearGradient(
                        cx - ix * t / 2, cy - iy * t / 2, cx + ix * t / 2, cy + iy * t / 2,
                        c.c1, c.c2, android.graphics.Shader.TileMode.CLAMP)
                    shaderFor = key
                }
            }
            // Fills the whole bounds with the solid colour or the gradient.
            cv.drawRect(b, p)
            // Each line is one pixel wide, at left+colW and at right-colW-1; a colW of 0 or less
            // draws no lines.
            if (colW > 0) {
                cv.drawRect(b.left + colW.toFloat(), b.top.toFloat(),
                    b.left + colW + 1f, b.bottom.toFloat(), line)
                cv.drawRect(b.right - colW - 1f, b.top.toFloat(),
                    b.right - colW.toFloat(), b.bottom.toFloat(), line)
            }
        }
        // Alpha and colour filters are ignored, and OPAQUE is reported; every colour in ALL has
        // full alpha.
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(cf: android.graphics.ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity() = android.graphics.PixelFormat.OPAQUE
    }

    // Menu de choix du fond, navigable à la télécommande : épinglé en haut à
    // droite, « ✓ » marque le choix courant, OK applique, Retour ferme.
    fun menu(a: android.app.Activity,
             onApply: (Int) -> Unit    ,
             onClose: () -> Unit): android.app.Dialog {
        // Density used by dp, e.g. at 2.75, dp(d, 16) is 44 pixels.
        val d = a.resources.displayMetrics.density
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 16), dp(d, 14), dp(d, 16), dp(d, 12))
            background = GradientDrawable().apply {
                setColor(0xF818191D.toInt()); cornerRadius = dp(d, 14).toFloat()
                setStroke(dp(d, 1), 0xFF33343A.toInt())
            }
        }
        col.addView(tv(a, 16f, 0xFFFFFFFF.toInt(), bold = true).apply {
            text = L.t("Fond d'écran") })
        col.addView(tv(a, 12f, 0xFFA9ABB3.toInt(), bold = false).apply {
            text = L.t("Couleurs sombres et douces : reposant pour les yeux, les images restent naturelles.")
            setPadding(0, dp(d, 2), 0, dp(d, 8))
        })
        // cur follows the selection across clicks; focusView becomes the current choice's cell so
        // focus starts there.
        var cur = index(a)
        var focusView: android.view.View? = null
        val dlg = android.app.Dialog(a, R.style.CamDialog)

        // Walks the rows, the cells and the stack in each cell; the title and hint TextViews are
        // skipped by the as? casts. It relies on each cell's tag being its Int index and on the
        // check view being tagged "check".
        fun refreshChecks() {  // « ✓ » = sélection, maj sans reconstruire
            for (i in 0 until col.childCount) {
                val row = col.getChildAt(i) as? LinearLayout ?: continue
                for (j in 0 until row.childCount) {
                    val cell = row.getChildAt(j) as? LinearLayout ?: continue
                    val idx = cell.tag as? Int ?: continue
                    val stack = cell.getChildAt(0) as? FrameLayout ?: continue
                    stack.findViewWithTag<android.view.View>("check")
                        ?.visibility =
                        if (idx == cur) android.view.View.VISIBLE
                        else android.view.View.INVISIBLE
                }
            }
        }

        // These ranges must match the order of ALL.
        for ((title, range) in listOf(
            L.t("UNI") to 0..4,
            L.t("DÉGRADÉ") to 5..9)) {
            col.addView(tv(a, 11f, 0xFF8D8F97.toInt(), bold = true).apply {
                text = title; letterSpacing = 0.08f
                setPadding(0, dp(d, 4), 0, dp(d, 4)) })
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            for (i in range) {
                val s = ALL[i]
                val cell = LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The tag holds the index in ALL, which refreshChecks reads back.
                    isFocusable = true; isClickable = true; tag = i
                }
                val stack = FrameLayout(a).apply {
                    setPadding(dp(d, 3), dp(d, 3), dp(d, 3), dp(d, 3))
                }
                stack.addView(android.view.View(a).apply {
                    background = swatch(s, dp(d, 6).toFloat()) },
                    FrameLayout.LayoutParams(dp(d, 60), dp(d, 34)))
                val check = tv(a, 13f, 0xFFFFFFFF.toInt(), bold = true).apply {
                    text = "✓"; gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0xFFE3051B.toInt())
                    }
                    visibility = if (i == cur) android.view.View.VISIBLE
                        else android.view.View.INVISIBLE
                    tag = "check"
                }
                stack.addView(check, FrameLayout.LayoutParams(dp(d, 18), dp(d, 18),
                    Gravity.END or Gravity.TOP).apply {
                    // The negative margins push the badge one dp past the swatch's top-right
                    // corner.
                    topMargin = -dp(d, 1); marginEnd = -dp(d, 1) })
                cell.addView(stack, LinearLayout.LayoutParams(-2, -2))
                val name = tv(a, 11f, 0xFFB9BAC1.toInt(), bold = true).apply {
                    text = L.t(s.name); gravity = Gravity.CENTER
                    setPadding(0, dp(d, 3), 0, 0) }
                cell.addView(name, LinearLayout.LayoutParams(dp(d, 74), -2))
                // A focused cell gets a 3 dp red ring and white name; otherwise it gets a 1 dp
                // grey ring and grey name.
                fun paint(foc: Boolean) {
                    stack.background = GradientDrawable().apply {
                        cornerRadius = dp(d, 8).toFloat()
                        setColor(Color.TRANSPARENT)
                        setStroke(if (foc) dp(d, 3) else dp(d, 1),
                            if (foc) 0xFFE3051B.toInt() else 0xFF4A4B52.toInt())
                    }
                    name.setTextColor(if (foc) 0xFFFFFFFF.toInt() else 0xFFB9BAC1.toInt())
                }
                paint(false)
                cell.setOnFocusChangeListener { _, foc -> paint(foc) }
                // A click, which is OK on a remote, saves and applies the choice but leaves the
                // dialog open.
                cell.setOnClickListener {
                    cur = i; set(a, cur); onApply(cur)
                    refreshChecks() }
                row.addView(cell, LinearLayout.LayoutParams(-2, -2).apply {
                    // The fifth cell of each group of five gets no trailing gap.
                    marginEnd = if (i % 5 == 4) 0 else dp(d, 6) })
                if (i == cur) focusView = cell
            }
            col.addView(row)
        }
        col.addView(tv(a, 11f, 0xFF8D8F97.toInt(), bold = false).apply {
            text = L.t("◀ ▶ choisir · OK appliquer · Retour fermer · le choix est gardé")
            setPadding(0, dp(d, 8), 0, 0) })

        dlg.setContentView(col)
        dlg.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Largeur ajustée au contenu, épinglé en haut à droite.
            col.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED)
            setLayout(col.measuredWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
            attributes = attributes.also {
                it.gravity = Gravity.TOP or Gravity.END
                // With TOP|END gravity, x counts from the right edge and y from the top.
                it.x = dp(d, 90); it.y = dp(d, 56)
            }
        }
        // Back closes the dialog when the key is released; every other key returns false, so
        // default focus movement between cells still works.
        dlg.setOnKeyListener { _, kc, ev ->
            if (kc == android.view.KeyEvent.KEYCODE_BACK && ev.action == android.view.KeyEvent.ACTION_UP) {
                dlg.dismiss(); true
            } else false
        }
        // lastMenu is cleared only if it still points to this dialog, so a newer menu is kept;
        // onClose runs on every dismissal.
        dlg.setOnDismissListener { if (lastMenu === dlg) lastMenu = null; onClose() }
        dlg.show(); lastMenu = dlg
        // Focus is requested after show so the remote starts on the current choice.
        focusView?.requestFocus()
        return dlg
    }

    /**
     * Menu previews use a top-left to bottom-right gradient, not Page's 160° direction.
     */
    private fun swatch(c: Choice, r: Float) = GradientDrawable().apply {
        if (c.c2 == null) setColor(c.c1)
        else { orientation = GradientDrawable.Orientation.TL_BR
               colors = intArrayOf(c.c1, c.c2) }
        cornerRadius = r
    }
    private fun tv(a: android.app.Activity, sp: Float, color: Int, bold: Boolean) =
        TextView(a).apply {
            textSize = sp; setTextColor(color)
            if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD }
    /**
     * Truncates toward zero, e.g. 6 at density 1.5 gives 9.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()

    // Dernier menu ouvert, remis à null à sa fermeture.
    @JvmStatic @Volatile var lastMenu: android.app.Dialog? = null
}
