/*
 * Collects performance measurements for video streams, the UI frame rate and camera switch times,
 * and shows them in an on-screen overlay and a periodic log. Stream statistics arrive through
 * stream and lag and are always passed to AutoTune, but they are kept only while measuring is on.
 * A Choreographer callback on the main thread computes UI fps and the jank share over 2-second
 * windows. set saves the flag and starts or stops the frame callback and the 10-second log tick.
 * attach, called per activity, adds or removes the overlay, which refreshes every 2 seconds.
 */
package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.pelvitra.camview.cap.AutoTune
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object Mesure {

    /* ========================== ÉTAT ========================== */
    @Volatile var on = false
        private set

    class Flux(
        val desc: String,
        val inFps: Double,
        val outFps: Double,
        val mbps: Double,
        val lagMs: Long,
        val t: Long            // dernière mise à jour
    )
    /**
     * Keyed by stream name. summary and selectedLine ignore entries older than 6 s, but only
     * forget removes them.
     */
    private val flux = ConcurrentHashMap<String, Flux>()
    /**
     * Kept apart from flux so a lag can arrive before the stream's stats; stream copies the latest
     * value into its snapshot.
     */
    private val lags = ConcurrentHashMap<String, Long>()

    /** Flux détaillé en surimpression ; null = aucun. */
    @Volatile var selected: String? = null

    @Volatile var uiFps: Double = 0.0
        private set
    @Volatile var jankPct: Double = 0.0
        private set

    // durées de zapping (ms), les 20 dernières
    private val zaps = ArrayDeque<Long>()
    @Volatile private var lastZap = ""

    fun load(ctx: Context) {
        val on = ctx.getSharedPreferences("mesure", Context.MODE_PRIVATE)
            .getBoolean("on", false)
        // set runs only when the stored flag differs from the current state, so app is not
        // captured here when they already match.
        if (on != this.on) set(ctx, on)
    }

    fun set(ctx: Context, v: Boolean) {
        // The preference is written before the early return, so it is saved even when unchanged.
        // app is captured so summary can sample resources.
        ctx.getSharedPreferences("mesure", Context.MODE_PRIVATE).edit().putBoolean("on", v).apply()
        app = ctx.applicationContext
        if (v == on) return
        on = v
        if (v) {
            // lastFrameNs = 0 makes the first frame serve only as a reference, so the first window
            // does not count a huge gap as a jank.
            frames = 0; janks = 0; lastFrameNs = 0; winStart = System.currentTimeMillis()
            if (android.os.Build.FINGERPRINT != "robolectric")
                // Posted to the main handler because Choreographer.getInstance is per-thread and
                // needs the main looper to drive UI frames.
                main.post { Choreographer.getInstance().postFrameCallback(frameCb) }
            main.postDelayed(logTick, 10000)
            Diag.log("Mode mesure activé")
        } else {
            // The frame callback is not removed here; it stops by itself at the next frame because
            // it checks on and no longer reposts.
            main.removeCallbacks(logTick)
            Diag.log("Mode mesure désactivé")
        }
    }

    /* ========================== API ========================== */

    /** Statistiques d'un flux : toujours transmises à AutoTune, conservées si la mesure est active. */
    fun stream(name: String, desc: String, inFps: Double, outFps: Double, mbps: Double) {
        AutoTune.record(name, inFps, outFps)
        if (!on) return
        // A blank name is stored as "?", but the lag is still looked up under the original name.
        flux[name.ifBlank { "?" }] = Flux(desc, inFps, outFps, mbps, lags[name] ?: 0, System.currentTimeMillis())
    }

    /** Retard mesuré d'un flux (ms). */
    fun lag(name: String, ms: Long) { if (on) lags[name] = ms }

    /** Un flux retiré : l'oublier. */
    fun forget(name: String) { flux.remove(name); lags.remove(name); AutoTune.forget(name) }

    /** Bascule de caméra : enregistre la durée du zapping. */
    fun zap(name: String, ms: Long) {
        AutoTune.zapped()
        synchronized(zaps) {
            zaps.addLast(ms); while (zaps.size > 20) zaps.removeFirst()
        }
        // For ms = 1500 this gives "1,5 s", because the French locale uses a comma.
        lastZap = "${name.take(24)} ${"%.1f".format(Locale.FRANCE, ms / 1000.0)} s"
    }

    private fun zapLine(): String {
        // This return exits zapLine itself with "", since synchronized is inline.
        val z = synchronized(zaps) { if (zaps.isEmpty()) return ""
            val sorted = zaps.sorted()
            // For an even count this picks the upper middle value: with 4 samples it takes index
            // 2.
            val med = sorted[sorted.size / 2]
            " | zapping $lastZap · médiane ${"%.1f".format(Locale.FRANCE, med / 1000.0)} s (${sorted.size})"
        }
        return z
    }

    /** Résumé des mesures ; full ajoute le détail de chaque flux. */
    fun summary(full: Boolean): String {
        val r = app?.let { ResourceMonitor.sample(it) }
        val now = System.currentTimeMillis()
        val live = flux.entries.filter { now - it.value.t < 6000 }
        val sb = StringBuilder()
        sb.append("Interface ${"%.0f".format(Locale.FRANCE, uiFps)} i/s · saccades ${"%.0f".format(Locale.FRANCE, jankPct)} %")
        if (r != null)
            // A negative cpu value is shown as "?".
            sb.append(" | CPU ${if (r.cpu >= 0) "${r.cpu} %" else "?"} · RAM libre ${r.ramFreeMb} Mo · décodeurs ${r.decoders}")
        // agrégat des flux vidéo
        val inT = live.sumOf { it.value.inFps };  val outT = live.sumOf { it.value.outFps }
        val mbpsT = live.sumOf { it.value.mbps }
        sb.append(" | ${live.size} flux · reçues ${"%.0f".format(Locale.FRANCE, inT)} i/s · affichées ${"%.0f".format(Locale.FRANCE, outT)} i/s · ${"%.1f".format(Locale.FRANCE, mbpsT)} Mb/s")
        sb.append(zapLine())
        if (full) for ((k, f) in live.sortedBy { it.key }) {
            // With in 25 and out 20, the loss is 20 %. If out exceeds in, the ratio is capped at
            // 100 % so the loss is 0; no input gives 0.
            val perte = if (f.inFps > 0) 100.0 - (f.outFps * 100.0 / f.inFps).coerceAtMost(100.0) else 0.0
            sb.append("\n   $k : ${f.desc} · ${"%.0f".format(Locale.FRANCE, f.inFps)}→${"%.0f".format(Locale.FRANCE, f.outFps)} i/s (${"%.0f".format(Locale.FRANCE, perte)} % perdues) · ${"%.1f".format(Locale.FRANCE, f.mbps)} Mb/s · retard ${"%.1f".format(Locale.FRANCE, f.lagMs / 1000.0)} s")
        }
        return sb.toString()
    }

    /** Ligne décrivant le flux sélectionné. */
    internal fun selectedLine(): String {
        val sel = selected ?: return ""
        val f = flux[sel]
        // A missing entry or one older than 6 s shows as waiting rather than as stale figures.
        if (f == null || System.currentTimeMillis() - f.t >= 6000)
            return "\nsélection : ${sel.take(28)} · en attente"
        return "\nsélection : ${sel.take(28)}\n  ${f.desc} · ${"%.0f".format(Locale.FRANCE, f.inFps)}→${"%.0f".format(Locale.FRANCE, f.outFps)} i/s · ${"%.1f".format(Locale.FRANCE, f.mbps)} Mb/s"
    }

    /* ========================== MESURE INTERFACE (FPS/saccades) ========================== */
    private var frames = 0
    private var janks = 0
    private var winStart = 0L
    private var lastFrameNs = 0L
    private val frameCb = object : Choreographer.FrameCallback {
        override fun doFrame(ns: Long) {
            if (!on) return
            if (lastFrameNs != 0L) {
                frames++
                if (ns - lastFrameNs > 33_000_000L)   // écart > ~33 ms = saccade
                    janks++
            }
            lastFrameNs = ns
            val now = System.currentTimeMillis()
            if (now - winStart >= 2000) {
                // For example, 118 frames over 2000 ms gives 59 fps; 6 janks among them gives
                // about 5 %.
                uiFps = frames * 1000.0 / (now - winStart)
                jankPct = if (frames > 0) janks * 100.0 / frames else 0.0
                frames = 0; janks = 0; winStart = now
            }
            // Reposting on every frame keeps the measurement running until on turns false.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }
    private val main = Handler(Looper.getMainLooper())

    /* ========================== JOURNALISATION / HISTORIQUE ========================== */
    private var app: Context? = null
    private var maxLagLogged = 0L
    /**
     * Capped at 360 lines, which is about an hour at one line every 10 s. logTick locks on this
     * deque while writing.
     */
    val history = ArrayDeque<String>()
    private val logTick = object : Runnable {
        override fun run() {
            if (!on) return
            val s = summary(true)
            Diag.log("Mesure : $s")
            synchronized(history) {
                history.addLast("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())}  $s")
                while (history.size > 6 * 60) history.removeFirst()   // ~1 h à 10 s
            }
            main.postDelayed(this, 10_000)
        }
    }

    /* ========================== AFFICHAGE EN SURIMPRESSION ========================== */
    private const val TAG = "mesure_overlay"

    fun attach(a: Activity) {
        load(a)
        // Without a decor view, no overlay can be added.
        val root = a.window?.decorView as? ViewGroup ?: return
        val existing = root.findViewWithTag<TextView>(TAG)
        // When measuring is off, any existing overlay is removed, so calling attach after
        // disabling cleans up.
        if (!on) { if (existing != null) root.removeView(existing); return }
        // The tag lookup stops a second overlay from being added when attach runs again on the
        // same activity.
        if (existing != null) return
        val dp = a.resources.displayMetrics.density
        val tv = TextView(a).apply {
            tag = TAG; setTextColor(0xFFFFFFFF.toInt()); textSize = 12f
            typeface = android.graphics.Typeface.MONOSPACE
            setPadding((10 * dp).toInt(), (6 * dp).toInt(), (10 * dp).toInt(), (6 * dp).toInt())
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xD9000000.toInt()); cornerRadius = 8 * dp
                setStroke((1 * dp).toInt(), 0xFFFFD60A.toInt())
            }
            isFocusable = false
        }
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
            .apply { setMargins(0, (8 * dp).toInt(), (8 * dp).toInt(), 0) }
        root.addView(tv, lp)
        val tick = object : Runnable {
            override fun run() {
                // The loop ends when measuring is off or the view has been detached, for example
                // by a later attach.
                if (!on || tv.parent == null) { (tv.parent as? ViewGroup)?.removeView(tv); return }
                // Each " | " segment of the summary becomes its own line in the overlay.
                tv.text = "MESURE  " + summary(false).replace(" | ", "\n") + selectedLine()
                tv.postDelayed(this, 2000)
            }
        }
        tv.post(tick)
    }
}
