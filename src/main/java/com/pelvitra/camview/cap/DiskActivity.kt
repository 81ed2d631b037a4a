package com.pelvitra.camview.cap

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.pelvitra.camview.BaseActivity
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.R
import com.pelvitra.camview.SideNav
import com.pelvitra.camview.StorageUse
import com.pelvitra.camview.Ui
import com.pelvitra.camview.events.ClipParts
import com.pelvitra.camview.events.Clips

import kotlin.math.max

/**
 * Disk management for the alert clips.
 *
 * Each camera owns a share of the clip space, shown as a bar at the top.
 * A full share deletes only that camera's own oldest clips (ClipParts).
 *  - OK on a row toggles recording for that camera
 *  - long-press OK / Menu — star (first in playback) and colour
 *  - ◀ ▶ — change the focused camera's share by 5 %
 * Leaving the page applies the change at once (trim). Each adjustment is
 * written to the diagnostic log.
 */
class DiskActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var stats: ClipParts.Stats? = null
    private var loadGen = 0              // only the newest load may store its result
    private lateinit var body: LinearLayout
    private var dirty = false            // shares or recording changed → trim on stop
    /** Camera whose row holds focus; kept across rebuilds so D-pad focus
     *  stays in place instead of returning to the top of the page. */
    private var focusId: String? = null

    companion object {
        /** Text of the rows last rendered, one line per camera. */
        @Volatile @JvmStatic var lastRows: List<String> = emptyList()
        /**
         * Camera id whose row takes focus when the page opens.
         */
        const val EXTRA_FOCUS = "focus"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before any L.t text or L.rtl is read below.
        L.load(this)
        val scroll = ScrollView(this).apply {
            setBackgroundColor(SideNav.PAGE)
            isFillViewport = true
            isFocusable = false      // never take focus for itself
            isFocusableInTouchMode = false
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(56), dp(26), dp(56), dp(30))
        }
        scroll.addView(body)
        // Mirror the page for a right-to-left language.
        scroll.layoutDirection = if (L.rtl) android.util.LayoutDirection.RTL
                                 else android.util.LayoutDirection.LTR
        setContentView(scroll)
        focusId = intent.getStringExtra(EXTRA_FOCUS)
        reload()
    }

    /** Leaving the page applies the new shares at once. */
    override fun onStop() {
        if (dirty) {
            // Cleared before the trim starts, so a later stop with no new change does not trim
            // again.
            dirty = false
            val app = applicationContext
            // Trimming runs off the main thread with the application context, so it can outlive
            // this page; any failure is ignored.
            Thread { try { Clips.trim(app) } catch (_: Exception) {} }.start()
        }
        super.onStop()
    }

    /**
     * Truncates: dp(56) at density 1.5 gives 84 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun tv(sp: Float, c: Int, bold: Boolean = false) = TextView(this).apply {
        textSize = sp; setTextColor(c)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun reload() {
        val app = applicationContext
        val gen = ++loadGen
        Thread {
            val s = try { ClipParts.stats(app) } catch (_: Exception) { null }
            // The result is stored and drawn on the main thread, and dropped if the page is
            // already finishing; a failed read leaves stats null, so the page keeps showing
            // "Calcul…".
            handler.post { if (!isFinishing && gen == loadGen) { stats = s; render() } }
        }.start()
        // Only the first load draws the placeholder; later reloads keep the previous figures on
        // screen until the new ones arrive.
        if (stats == null) render()      // show "Calculating…" first
    }

    private fun render() {
        // Each render rebuilds the whole page from the current stats.
        body.removeAllViews()
        val s = stats

        // ── Top bar: title + storage summary ────────────────────────
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
            addView(tv(26f, Color.WHITE, true).apply { text = L.t("Gestion du disque — vidéos des alertes") })
            if (s != null) {
                // On USB without a quota the whole drive is used; otherwise
                // the reserved size is shown.
                val cap = if (s.onUsb && Clips.usbQuotaMb(this@DiskActivity) <= 0)
                    L.t("toute la clé") else "${StorageUse.mb(s.capBytes)} ${L.t("réservés")}"
                addView(tv(16f, 0xFFA1A1A6.toInt()).apply {
                    text = "${s.where} · $cap · ${StorageUse.mb(s.freeBytes)} ${L.t("libres")}"
                    setPadding(dp(18), 0, 0, dp(3))
                })
            }
        })

        if (s == null) {
            body.addView(tv(15f, 0xFFA1A1A6.toInt()).apply {
                text = L.t("Calcul…"); setPadding(0, dp(14), 0, 0)
            })
            return
        }
        if (s.cams.isEmpty()) {
            body.addView(tv(15f, 0xFFA1A1A6.toInt()).apply {
                text = L.t("Aucune caméra."); setPadding(0, dp(14), 0, 0)
            })
            return
        }

        // ── The share bar: each camera's share, in its colour ───────
        // Weighted children leave no gap, and the outline clips them to
        // the rounded background.
        val barHolder = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                setColor(0xFF2B2C32.toInt()); cornerRadius = dp(6).toFloat()
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Segment widths follow the shares: 60 % and 40 % split the bar 60/40. A camera at 0 %
            // gets no segment, and with no share above zero only the background shows.
            for (c in s.cams) if (c.pct > 0)
                addView(View(this@DiskActivity).apply { setBackgroundColor(c.color) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, c.pct.toFloat()))
        }
        body.addView(barHolder, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)).apply {
            setMargins(0, dp(14), 0, dp(8))
        })
        body.addView(tv(14f, 0xFFA1A1A6.toInt()).apply {
            text = L.t("Chaque caméra a sa part : quand sa part est pleine, elle efface seulement ses propres vidéos les plus anciennes.")
            setPadding(0, 0, 0, dp(8))
        })

        val rows = ArrayList<String>()
        var focusView: View? = null
        for (c in s.cams) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                isFocusable = true; isClickable = true
                tag = c.cam.id
                setPadding(dp(18), dp(7), dp(18), dp(7))
                background = bg(false)
            }
            // A camera that does not record is drawn at 45 % opacity.
            val faded = !c.rec
            val dim = if (faded) 0.45f else 1f
            row.addView(View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // A camera that records nothing owns no disk → grey mark.
                    setColor(if (faded) 0xFF48484A.toInt() else c.color)
                }
            }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(16) })
            val name = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; alpha = dim }
            name.addView(tv(19f, Color.WHITE, true).apply {
                text = "${if (c.star) "★ " else ""}${c.cam.name}"; setSingleLine(true)
            })
            // What the camera records and how long its clips are kept.
            val d = c.days
            val state = when {
                !c.rec -> L.t("n'enregistre pas")
                d != null -> "${L.t("enregistre")} · ≈ ${days(d)} ${L.t("gardés")}"
                c.count == 0 -> "${L.t("enregistre")} · ${L.t("pas encore de vidéo")}"
                else -> L.t("enregistre")
            }
            name.addView(tv(15f, 0xFFA1A1A6.toInt()).apply { text = state; setSingleLine(true) })
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.7f))
            row.addView(FrameLayout(this).apply {
                background = GradientDrawable().apply {
                    setColor(0xFF2B2C32.toInt()); cornerRadius = dp(4).toFloat()
                }
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
                // A zero reserve gives an empty bar instead of a division by zero; use above the
                // reserve shows a full bar. Example: 300 MB of 1200 MB gives 0.25.
                val fill = if (c.capBytes <= 0) 0f
                           else (c.usedBytes.toFloat() / c.capBytes).coerceIn(0f, 1f)
                addView(LinearLayout(this@DiskActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(View(this@DiskActivity).apply { setBackgroundColor(c.color) },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, fill.coerceAtLeast(0.0001f)))
                    addView(View(this@DiskActivity),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (1f - fill).coerceAtLeast(0.0001f)))
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }, LinearLayout.LayoutParams(0, dp(9), 1f).apply { marginStart = dp(16); marginEnd = dp(20) })
            // "used / reserved", on one line, next to the bar — a camera
            // that records nothing and holds nothing reads "—".
            val usage = if (!c.rec && c.usedBytes <= 0) "—"
                        else "${StorageUse.mb(c.usedBytes)} / ${StorageUse.mb(c.capBytes)}"
            row.addView(tv(17f, 0xFFD5D6DB.toInt()).apply {
                text = usage
                gravity = Gravity.END
                setSingleLine(true)
            }, LinearLayout.LayoutParams(dp(190), ViewGroup.LayoutParams.WRAP_CONTENT))
            val pct = tv(21f, Color.WHITE, true).apply { text = "${c.pct} %"; gravity = Gravity.CENTER; alpha = dim }
            val arrowL = tv(18f, Color.BLACK, true).apply { text = "◀"; gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(6).toFloat() }
                visibility = View.INVISIBLE }
            val arrowR = tv(18f, Color.BLACK, true).apply { text = "▶"; gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(6).toFloat() }
                visibility = View.INVISIBLE }
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(arrowL, LinearLayout.LayoutParams(dp(36), dp(32)))
                addView(pct, LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(arrowR, LinearLayout.LayoutParams(dp(36), dp(32)))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(18)
            })

            // The ◀ ▶ arrows show only on the focused row of a recording
            // camera, and only when another camera records too.
            val manyRecording = c.rec && s.cams.count { it.rec } > 1
            row.setOnFocusChangeListener { _, hasFocus ->
                row.background = bg(hasFocus)
                val showR = hasFocus && manyRecording
                arrowL.visibility = if (showR) View.VISIBLE else View.INVISIBLE
                arrowR.visibility = if (showR) View.VISIBLE else View.INVISIBLE
                // Remember the focused row so a later rebuild gives it
                // its focus back rather than dropping it to the top.
                if (hasFocus) focusId = c.cam.id
            }
            row.setOnClickListener { toggle(c.cam.id) }   // OK → camera on/off
            // Long-press OK opens the camera menu.
            row.setOnLongClickListener { menu(c); true }
            // Key-up and other non-down events are only used for Menu. On key-down, returning true
            // for ◀ ▶ keeps those keys from moving focus sideways, while ▲▼ fall through and move
            // between rows.
            row.setOnKeyListener { _, kc, ke ->
                if (ke.action != KeyEvent.ACTION_DOWN) {
                    // The Menu key opens the camera menu when released.
                    if (kc == KeyEvent.KEYCODE_MENU && ke.action == KeyEvent.ACTION_UP) { menu(c); return@setOnKeyListener true }
                    return@setOnKeyListener false
                }
                when (kc) {
                    // In a right-to-left page the row is mirrored, so the keys swap: right lowers
                    // the share and left raises it.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { change(c.cam.id, if (L.rtl) -5 else +5); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> { change(c.cam.id, if (L.rtl) +5 else -5); true }
                    else -> false
                }
            }

            body.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(4), 0, dp(4)) })
            // Example line: "Hall | enregistre | 300 MB / 1200 MB | 40 % | ★"; the star part is
            // added only for a starred camera.
            rows.add("${c.cam.name} | $state | $usage | ${c.pct} %${if (c.star) " | ★" else ""}")
            // Give the previously focused row back its focus after a rebuild.
            if (focusId == c.cam.id || focusView == null) focusView = row
        }
        // A new list is assigned rather than edited in place, so readers on other threads always
        // see a complete set of rows.
        lastRows = rows

        // Key legend
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(18), 0, 0)
            fun key(k: String, l: String) {
                addView(tv(15f, Color.BLACK, true).apply {
                    text = k; setPadding(dp(10), dp(3), dp(10), dp(3))
                    background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(6).toFloat() }
                })
                addView(tv(15f, 0xFFA1A1A6.toInt()).apply { text = l; setPadding(dp(10), 0, dp(22), 0) })
            }
            key("▲▼", L.t("caméra")); key("◀▶", L.t("part (5 %)"))
            key("OK", L.t("enregistrer oui / non"))
            key(L.t("OK maintenu"), "★ ${L.t("en premier dans la relecture · couleur")}")
        })
        // Re-find the focused row once the rebuild has settled.
        focusView?.let { fv ->
            fv.requestFocus()
            // If the first request did not hold while the new views were being laid out, ask once
            // more after this pass.
            body.post {
                if (isFinishing) return@post
                if (body.findFocus() == null) fv.requestFocus()
            }
        }
    }

    /**
     * A focused row gets a filled background and a 2 dp outline; other rows stay transparent.
     */
    private fun bg(focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(12).toFloat()
        setColor(if (focused) 0xFF24252B.toInt() else Color.TRANSPARENT)
        if (focused) setStroke(dp(2), 0xFFE3051B.toInt())
    }

    /** Kept duration: whole days from ten days up, one decimal of a day
     *  from one day, else whole hours (at least one). */
    private fun days(d: Double): String =
        if (d >= 10) L.f("%d jours", Math.round(d).toInt())
        else if (d >= 1) "${String.format(L.locale, "%.1f", d)} ${L.t("jours")}"
        else L.f("%d h", max(1, Math.round(d * 24).toInt()))

    /**
     * Only enabled cameras take part in shares and recording changes.
     */
    private fun cams(): List<Camera> = CameraStore.load(this).filter { it.enabled }

    /** ◀▶ — move the share of a recording camera by deltaPct. */
    private fun change(id: String, deltaPct: Int) {
        // The arrows call this even when they are hidden; a camera that does not record keeps its
        // share.
        if (!ClipParts.rec(this, id)) return
        val pcts = ClipParts.adjust(this, cams(), id, deltaPct)
        dirty = true
        // A camera missing from the returned shares is logged as 0 %.
        Diag.log("Gestion du disque : parts " + cams().joinToString(", ") { "${it.name} ${pcts[it.id] ?: 0} %" })
        focusId = id
        reload()
    }

    /** OK — camera on/off. */
    private fun toggle(id: String) {
        ClipParts.toggleRec(this, cams(), id)
        dirty = true
        focusId = id
        reload()
    }

    /** Long-press OK — star, colour and recording of one camera. */
    private fun menu(c: ClipParts.CamStat) {
        val id = c.cam.id
        val entries = mutableListOf<Pair<String, () -> Unit>>()
        entries += (if (c.star) L.t("Retirer ★ (plus en premier dans la relecture)")
                    else "★ ${L.t("En premier dans la relecture")}") to {
            ClipParts.setStar(this, id, !c.star)
            // c.star is the value before the change, so the log names the new state.
            Diag.log("Gestion du disque : « ${c.cam.name} » ${if (c.star) "sans ★" else "★ en premier dans la relecture"}")
            focusId = id; reload()
        }
        // Each swatch names its colour; the current one is ticked.
        entries += L.t("Couleur de la caméra") to {
            // Read when the entry is picked, so the tick marks the current colour.
            val cur = ClipParts.colorIndex(this, id)
            val items = ClipParts.PALETTE.indices.map { i ->
                // Dot in its own colour, name in the UI language.
                val s = SpannableString(
                    "⬤   ${L.t(ClipParts.PALETTE_NAMES[i])}${if (i == cur) "  ✓" else ""}")
                // Only the first character, the dot, takes the swatch colour.
                s.setSpan(ForegroundColorSpan(ClipParts.PALETTE[i]), 0, 1, 0)
                s as CharSequence
            }.toTypedArray()
            AlertDialog.Builder(this, R.style.CamDialog)
                .setTitle("${c.cam.name} · ${L.t("Couleur de la caméra")}")
                .setItems(items) { _, i -> ClipParts.setColor(this, id, i); focusId = id; reload() }
                .setNegativeButton(L.t("Annuler"), null)
                .show()
        }
        entries += (if (c.rec) L.t("Ne plus enregistrer cette caméra")
                    else L.t("Enregistrer cette caméra")) to { toggle(id) }
        Ui.options(this, c.cam.name, entries)
    }
}
