/*
 * Builds a scrollable health screen with one row per stored camera, then checks each camera on a
 * background pool and fills in its row. onCreate creates every row and records its name and status
 * views in a map keyed by camera id. check() reloads the cameras and takes one snapshot of the
 * alert source lines. For each enabled camera it then submits a probe that composes a reachability
 * line, a detection line and a storage line. It posts the text and a name colour back to the UI
 * thread. The refresh button reruns check(), and onDestroy stops the pool.
 */
package com.pelvitra.camview

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvitra.camview.events.AlertService
import com.pelvitra.camview.events.Brandless
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.events.HealthStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Health screen: for every camera, does it respond, is the video port reachable, what does
 * its recording storage report, and which alert source feeds it.
 */
class HealthActivity : BaseActivity() {

    private lateinit var list: LinearLayout
    /**
     * Filled only in onCreate, so a camera first loaded later in check() has no entry and the safe
     * calls skip it.
     */
    private val rows = HashMap<String, Pair<TextView, TextView>>() // id -> (name, status)
    /**
     * At most eight probes run at once; further cameras queue until a thread frees up.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(8)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.load(this)

        val scroll = ScrollView(this).apply { setBackgroundColor(0xFF0E0E10.toInt()) }
        val outer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(28), dp(24), dp(40))
        }
        // Width is screen width minus the 48dp of side padding, capped at 900dp; at density 2 on a
        // 1920px screen, min(1824, 1800) gives 1800px.
        outer.addView(list, LinearLayout.LayoutParams(
            minOf(resources.displayMetrics.widthPixels - dp(48), dp(900)),
            LinearLayout.LayoutParams.WRAP_CONTENT))
        scroll.addView(outer)
        setContentView(scroll)
        // Both branches set the direction explicitly, so the window follows this flag whatever the
        // decor view had before.
        if (L.rtl) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(TextView(this).apply {
            text = L.t("Santé des caméras")
            setTextColor(0xFFF5F5F7.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // This button is header child 1, which is what gets focused after the rows are built.
        header.addView(Button(this, null, 0, R.style.TvButton).apply {
            text = L.t("Actualiser"); setBackgroundResource(R.drawable.btn_bg)
            setOnClickListener { check() }
        })
        list.addView(header)
        list.addView(TextView(this).apply {
            text = L.t("Vérification du port vidéo de chaque caméra, de la source de détection et de l'enregistrement (carte SD ou disque du NVR).")
            setTextColor(0xFF8E8E93.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setPadding(0, dp(6), 0, dp(14))
        })

        for (cam in CameraStore.load(this)) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.set_row_bg); isFocusable = true
                setPadding(dp(20), dp(14), dp(20), dp(14))
            }
            row.addView(TextView(this).apply {
                text = "${cam.name}   ·   ${EventEngine.hostOf(cam)}"
                setTextColor(resources.getColorStateList(R.color.row_text))
                isDuplicateParentStateEnabled = true
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                typeface = Typeface.DEFAULT_BOLD
            })
            val status = TextView(this).apply {
                setTextColor(resources.getColorStateList(R.color.row_value))
                isDuplicateParentStateEnabled = true
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setPadding(0, dp(6), 0, 0); setLineSpacing(0f, 1.25f)
                text = L.t("Vérification…")
            }
            row.addView(status)
            list.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(8) })
            // Child 0 is the title view added above; it is kept so check() can recolour it by
            // result.
            rows[cam.id] = Pair(row.getChildAt(0) as TextView, status)
        }
        // Focus starts on the refresh button rather than on the first focusable row.
        header.getChildAt(1).requestFocus()
        check()
    }

    /**
     * Scales by screen density and truncates; at density 1.5, dp(24) gives 36.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun check() {
        val cams = CameraStore.load(this)
        val sources = AlertService.statusLines()
        for (cam in cams) {
            // Disabled cameras are never probed; their row stays grey until a later check() finds
            // them enabled.
            if (!cam.enabled) {
                rows[cam.id]?.second?.text =
                    "○ " + L.t("Désactivée — aucune connexion") + "\n" +
                    L.t("Réactivation : Paramètres → Caméras")
                rows[cam.id]?.first?.setTextColor(0xFF8E8E93.toInt())
                continue
            }
            // Reset before queuing so a repeated refresh shows the pending text until the new
            // result arrives.
            rows[cam.id]?.second?.text = L.t("Vérification…")
            pool.execute {
                // True when there is no custom URL or it starts with "rtsp" in any case; probe
                // receives this flag.
                val hasStream = cam.customUrl.isBlank() || cam.customUrl.startsWith("rtsp", true)
                val responds = HealthStore.probe(cam, hasStream)
                val state = HealthStore.states[cam.id]
                // A stored problem counts only while the camera responds, so an unreachable camera
                // is reported offline instead.
                val problem = responds && state?.problem != null
                // Storage is queried only for cameras that respond; otherwise the line falls back
                // to the unavailable text.
                val storage = if (responds) Brandless.storage(cam) else null
                // SimpleDateFormat is not thread-safe, so each pooled task builds its own.
                val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.US)
                val text = ArrayList<String>()
                // Problem wins over online. Latency shows 0 when no state exists, and offline adds
                // a "since" time only when a state is stored.
                text.add(when {
                    problem -> {
                        val msg = state?.problem
                        "● ${L.t("Répond, mais")} : ${L.t(msg ?: "")}"
                    }
                    responds -> "● ${L.t("En ligne")} (${state?.latencyMs ?: 0} ms)"
                    else -> "● ${L.t("Hors ligne")}" +
                        (state?.let { " — ${L.t("depuis")} ${fmt.format(Date(it.since))}" } ?: "")
                })
                // Detection source for this camera's host.
                val host = EventEngine.hostOf(cam)
                // Lines tagged with this host; if two lines share it and neither contains the
                // camera name, own.size is 2 and no line is chosen.
                val own = sources.filter { it.contains("($host)") }
                val mine = sources.firstOrNull { it.contains(cam.name) && it.contains("($host)") }
                    ?: own.firstOrNull()?.takeIf { own.size == 1 }
                if (mine != null) {
                    // Keeps the text after the first "— "; a line without it is shown whole.
                    text.add(L.t("Détection") + " : " + mine.substringAfter("— "))
                    if (cam.brand == Brand.AJAX && (mine.contains("aucune source") || mine.contains("Comparaison"))) {
                        text.add("→ " + L.t("Caméra Ajax : activez ONVIF dans les réglages de la caméra (appli Ajax) pour recevoir ses détections"))
                    }
                } else {
                    // No matching source line, so the wording depends only on whether alerts are
                    // enabled for this camera.
                    text.add(L.t("Détection") + " : " +
                        L.t(if (cam.alerts) "service arrêté (alertes désactivées ?)"
                            else "caméra non surveillée"))
                }
                text.add(L.t("Enregistrement") + " : " + (storage ?: L.t("information non disponible")))
                // Views may be touched only from the UI thread, so the composed text is posted
                // there.
                runOnUiThread {
                    rows[cam.id]?.second?.text = text.joinToString("\n")
                    rows[cam.id]?.first?.setTextColor(when {
                        // Orange for a problem, white when online, red when offline.
                        problem -> 0xFFFF9F0A.toInt(); responds -> 0xFFF5F5F7.toInt()
                        else -> 0xFFFF5A61.toInt()
                    })
                }
            }
        }
    }

    /**
     * Stops the pool before the activity goes away; shutdownNow also interrupts probes still
     * running.
     */
    override fun onDestroy() { pool.shutdownNow(); super.onDestroy() }
}
