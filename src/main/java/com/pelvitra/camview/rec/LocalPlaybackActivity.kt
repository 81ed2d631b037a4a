/*
 * Plays one camera's recordings for one day and drives it from a TV remote. onCreate builds the
 * day index and a playlist of continuous pieces and alert clips, then calls playAt, which picks an
 * item and hands it to startItem. startItem runs a FilePlayer on the TextureView's Surface, or
 * saves the wanted time in pendingAt until the surface listener supplies one. Player callbacks
 * post to the main handler, and end or error leads to ended(), which moves to the next item while
 * the shared "chain" preference is on. A 500 ms tick calls refresh to redraw the header, the
 * countdown and two Line timelines, and the key handlers turn remote keys into jumps, seeks, pause
 * and chain toggles.
 */
package com.pelvitra.camview.rec

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.pelvitra.camview.BaseActivity
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.events.ClipParts
import com.pelvitra.camview.events.EventEntry

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lecture locale des enregistrements d'une caméra pour un jour donné : morceaux du continu et
 * vidéos d'alerte, enchaînés dans l'ordre si l'option est activée (par défaut).
 *
 * Navigation télécommande : ◀▶ détection précédente/suivante, ▲▼ ±10 min,
 * OK pause, OK maintenu ou Menu = enchaîner les détections oui/non, Retour = grille.
 */
class LocalPlaybackActivity : BaseActivity() {

    /**
     * Set in onCreate. If the camera id from the intent matches no stored camera, the activity
     * finishes before any of these lateinit fields is read.
     */
    private lateinit var cam: Camera
    private lateinit var idx: RecIndex.Day
    /**
     * Start of the shown day in epoch ms, taken from EXTRA_DAY. It serves as the 24 h timeline
     * origin, the floor for backward seeks, and the position when nothing is playing.
     */
    private var day = 0L
    /**
     * Tint for both timelines. Line.onDraw replaces its alpha byte, so only the RGB part matters.
     */
    private var color = Color.WHITE
    private var star = false

    /** Morceaux du continu (kind 1) et vidéos d'alerte (kind 0) du jour, dans l'ordre de lecture. */
    private var list = emptyList<RecIndex.Item>()
    /** Détections de la caméra ce jour-là, triées par heure. */
    private var dets = emptyList<EventEntry>()
    /**
     * Index in list of the item being played. It stays -1 until startItem runs, and in that case
     * position falls back to day.
     */
    private var cur = -1

    private lateinit var holder: FrameLayout
    private lateinit var tex: TextureView
    private lateinit var title: TextView
    private lateinit var sub: TextView
    private lateinit var next: TextView
    private lateinit var msg: TextView
    private lateinit var panel: LinearLayout
    private lateinit var dayLine: Line
    private lateinit var zoomLine: Line
    private lateinit var zoomLabel: TextView
    private lateinit var chainHint: TextView
    /**
     * Null when no surface is available, after onDestroy, or between halting one item and starting
     * the next.
     */
    private var player: FilePlayer? = null
    private var surface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Absolute timestamp to play once a Surface exists. -1 means nothing is waiting.
     */
    private var pendingAt = -1L

    /**
     * Fades the panel only when playback is not paused, so the panel stays up during a pause. With
     * no player the condition is true and the panel fades.
     */
    private val hidePanel = Runnable { if (player?.paused != true) panel.animate().alpha(0f).setDuration(300).start() }
    /**
     * Reposts itself every 500 ms. It is started once at the end of onCreate and cancelled by
     * removeCallbacksAndMessages in onDestroy.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 500) }
    }
    /**
     * Set by a long OK press so that the key-up that follows does not also toggle pause.
     */
    private var okLong = false

    /** Position absolue (horodatage en ms) de la lecture. */
    val position: Long
        get() = list.getOrNull(cur)?.let { it.start + (player?.posMs ?: 0) } ?: day

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Écran maintenu allumé pendant la lecture.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        L.load(this)
        // Exits early when the camera is gone. return leaves onCreate, so nothing below runs.
        val c = CameraStore.load(this).firstOrNull { it.id == intent.getStringExtra(EXTRA_CAM) } ?: run { finish(); return }
        cam = c
        color = ClipParts.color(this, c.id)
        star = ClipParts.star(this, c.id)
        day = intent.getLongExtra(EXTRA_DAY, 0)
        // Index built for this single camera. The playlist and detections are then filtered by its
        // id.
        idx = RecIndex.day(this, listOf(c), day)
        list = RecIndex.playlist(idx, c.id)
        dets = idx.events(c.id).sortedBy { it.time }
        buildUi()
        // Exposée une fois l'interface construite.
        current = this
        // Without EXTRA_AT, playback starts at the first item, or at midnight of the day when the
        // list is empty.
        val at = intent.getLongExtra(EXTRA_AT, list.firstOrNull()?.start ?: day)
        Diag.log("Enregistrements : lecture « ${c.name} » ${SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(Date(at))}" +
            " \u2014 ${list.count { it.kind == 1 }} morceau(x) du continu, ${list.count { it.kind == 0 }} vidéo(s)" +
            " d'alerte ; enchaîner : ${if (chain(this)) "oui" else "non"}")
        // surface is only set by onSurfaceTextureAvailable, which normally has not fired yet. In
        // that case startItem just records pendingAt.
        playAt(at)
        handler.post(tick)
    }

    override fun onDestroy() {
        // Null clears every pending runnable: the tick, the panel fade, error retries and message
        // hiding. They cannot then touch a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        player?.halt(); player = null
        try { surface?.release() } catch (e: Exception) {}
        // Only clears the shared reference if a newer instance has not already replaced it.
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onStop() {
        // Pauses instead of halting, so the player and its offset survive returning to the screen.
        player?.paused = true
        super.onStop()
    }

    /**
     * Truncates toward zero. For example, 5 dp at density 1.5 gives 7 px.
     */
    private fun dpToPx(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun createTextView(sp: Float, col: Int, bold: Boolean = false) = TextView(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(col)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(6f, 0f, 2f, Color.BLACK)
    }

    private fun buildUi() {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // The video sits in its own holder so layoutVideo can resize the holder while the
        // TextureView keeps filling it.
        holder = FrameLayout(this)
        tex = TextureView(this)
        holder.addView(tex, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(holder, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))

        // En-tête : caméra, jour, heure — et quelle alerte de la série.
        val header = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(32), dpToPx(22), dpToPx(32), 0) }
        title = createTextView(22f, Color.WHITE, bold = true)
        sub = createTextView(15f, 0xFFD8D9DE.toInt())
        header.addView(title); header.addView(sub)
        root.addView(header, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.START))

        // Compte à rebours : on sait ce qui vient ensuite.
        next = createTextView(16f, Color.WHITE).apply {
            setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
            visibility = View.GONE
            // The countdown chip has its own dark background, so the shadow from createTextView is
            // removed.
            setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            background = GradientDrawable().apply { setColor(0xBB000000.toInt()); cornerRadius = dpToPx(10).toFloat(); setStroke(dpToPx(1), 0x33FFFFFF) }
        }
        root.addView(next, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END).apply { setMargins(0, dpToPx(22), dpToPx(32), 0) })

        msg = createTextView(20f, Color.WHITE).apply { gravity = Gravity.CENTER; visibility = View.GONE }
        root.addView(msg, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))

        // Cadran superposé aux images, accessible à la demande.
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(32), dpToPx(44), dpToPx(32), dpToPx(16))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, 0xCC000000.toInt(), 0xEE000000.toInt()))
        }
        panel.addView(createTextView(13f, 0xFFC9CAD0.toInt()).apply { text = L.t("Journée (24 h)") })
        dayLine = Line(this)
        panel.addView(dayLine, LinearLayout.LayoutParams(MATCH, dpToPx(Line.H)))
        zoomLabel = createTextView(13f, 0xFFC9CAD0.toInt()).apply { setPadding(0, dpToPx(14), 0, 0) }
        panel.addView(zoomLabel)
        zoomLine = Line(this)
        panel.addView(zoomLine, LinearLayout.LayoutParams(MATCH, dpToPx(Line.H)))
        panel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dpToPx(10), 0, 0)
            key("◀ ▶", L.t("détection précédente / suivante"))
            key("▲ ▼", L.t("± 10 min"))
            key("OK", L.t("pause"))
            // key returns the label view. The chain state is written into it later by
            // updateChainHint, not here.
            chainHint = key(L.t("OK maintenu"), "")
            key(L.t("Retour"), L.t("grille"))
        })
        root.addView(panel, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        setContentView(root)

        tex.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
                surfaceTexture = s; surface = Surface(s)
                // pendingAt is cleared before replaying, so a later surface event cannot replay
                // the same time twice.
                if (pendingAt >= 0) { val t = pendingAt; pendingAt = -1; playAt(t) }
            }
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            // Saves the current absolute time before dropping the player, so the same moment
            // resumes when a new surface arrives. Returning true lets the TextureView release the
            // SurfaceTexture.
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean { if (player != null) pendingAt = position; player?.halt(); player = null; surface?.release(); surface = null; surfaceTexture = null; return true }
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
        updateChainHint()
        showPanel()
    }

    /**
     * Adds a white chip showing the key combination, then a grey label. It returns the label so
     * callers can change its text. Inside apply, addView resolves to the LinearLayout receiver.
     */
    private fun LinearLayout.key(combo: String, label: String): TextView {
        addView(TextView(this@LocalPlaybackActivity).apply {
            text = combo; setTextColor(Color.BLACK); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); typeface = Typeface.DEFAULT_BOLD
            setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2))
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dpToPx(5).toFloat() }
        })
        return TextView(this@LocalPlaybackActivity).apply {
            text = label; setTextColor(0xFFB4B5BB.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(dpToPx(8), 0, dpToPx(18), 0); setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            addView(this)
        }
    }

    private fun updateChainHint() { chainHint.text = "${L.t("Enchaîner les détections")} : ${L.t(if (chain(this)) "oui" else "non")}" }

    private fun showPanel() {
        // Cancels a running fade and restarts the 6 s hide timer, so each key press keeps the
        // panel visible.
        panel.animate().cancel(); panel.alpha = 1f
        handler.removeCallbacks(hidePanel); handler.postDelayed(hidePanel, 6000)
    }

    /** Lit le morceau qui contient [t], sinon le suivant (ou le dernier du jour). */
    fun playAt(t: Long) {
        // An empty playlist only shows a message. cur stays -1, so refresh leaves the subtitle
        // blank.
        if (list.isEmpty()) { showMsg(L.t("Rien d'enregistr\u00e9 ce jour-l\u00e0 pour cette cam\u00e9ra")); return }
        // Items are half-open [start, end). A time equal to an item's end belongs to the next
        // item.
        val i = list.indexOfFirst { t >= it.start && t < it.end }
        val off = if (i >= 0) t - list[i].start else 0L
        // For a time in a gap, the next item to start is chosen. For items 10:00–10:05 and
        // 10:07–10:08 with t=10:06, i is -1 and j is 1. A time after everything gives the last
        // item.
        val j = if (i >= 0) i else list.indexOfFirst { it.start > t }.let { if (it < 0) list.size - 1 else it }
        // The offset is kept only for continuous pieces (kind 1). At t=10:02 inside a piece
        // starting at 10:00, the offset is 120000 ms. Alert clips always start from 0.
        startItem(j, if (i >= 0 && list[j].kind == 1) off else 0L)
    }

    private fun startItem(i: Int, offMs: Long) {
        cur = i
        val item = list[i]
        // Published before the surface check, so lastItem names the chosen item even while it
        // waits for a surface.
        lastItem = item
        msg.visibility = View.GONE
        next.visibility = View.GONE
        // The previous player is halted before the new one is made, so two players never share the
        // surface.
        player?.halt(); player = null
        val s = surface
        // Remembers the absolute time rather than the index. The surface listener then goes back
        // through playAt.
        if (s == null) { pendingAt = item.start + offMs; refresh(); return }
        // Each callback posts to the main thread. End and error are ignored unless the current
        // player still has this item's file, so a late callback from a replaced player does
        // nothing.
        val fp = FilePlayer(item.file, s, offMs,
            { w, h, sh -> handler.post { layoutVideo(w, h, sh) } },
            { handler.post { if (player?.file == item.file) ended() } },
            { m ->
                handler.post {
                    if (player?.file == item.file) {
                        val big = player?.big == true
                        // The message depends on the player's big flag. It invites OK, which
                        // togglePause turns into a restart of this item.
                        showMsg(L.t(if (big) "Vidéo 4K : la box n'a pas de décodeur libre en ce moment — OK pour réessayer"
                            else "Lecture impossible sur cette box"))
                        // Une vidéo illisible n'arrête pas l'enchaînement.
                        handler.postDelayed({ if (player?.file == item.file && chain(this)) ended() }, 2500)
                    }
                }
            })
        // Set before start, so position and the countdown read the offset immediately.
        fp.posMs = offMs
        player = fp
        fp.start()
        refresh()
    }

    /** Fin d'une vidéo : on enchaîne sur le suivant si l'enchaînement est activé, sinon on s'arrête. */
    fun ended() {
        // n may equal list.size after the last item, and that value selects the end-of-day
        // message.
        val n = cur + 1
        if (chain(this) && n < list.size) {
            Diag.log("Enregistrements : « ${cam.name} » \u2192 suivant ${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(list[n].start))}" +
                if (list[n].kind == 1) " (continu)" else " (alerte)")
            startItem(n, 0L)
        } else {
            // Two end messages: one for no following item, one for chaining being off.
            showMsg(L.t(if (n >= list.size) "Fin des enregistrements de ce jour" else "Fin — OK pour revoir · ▶ détection suivante"))
        }
    }

    private fun showMsg(t: String) { msg.text = t; msg.visibility = View.VISIBLE; showPanel() }

    /** Dimensionne le cadre de la vidéo à ratio conservé, puis applique l'étirement horizontal. */
    private fun layoutVideo(w: Int, h: Int, stretch: Float) {
        // Fits the video inside the root at its aspect ratio. For 1920×1080 in a 1000×500 parent,
        // fh is first 562, which is over 500, so the size becomes 888×500 by integer division.
        val parent = holder.parent as FrameLayout
        val pw = parent.width; val ph = parent.height
        // Skips sizing until both the video and the layout report real dimensions.
        if (w <= 0 || h <= 0 || pw <= 0 || ph <= 0) return
        var fw = pw; var fh = pw * h / w
        if (fh > ph) { fh = ph; fw = ph * w / h }
        holder.layoutParams = FrameLayout.LayoutParams(fw, fh, Gravity.CENTER)
        // Scales horizontally from the left edge by stretch, leaving height unchanged. A stretch
        // of 1 means no change.
        tex.setTransform(Matrix().apply { setScale(stretch, 1f, 0f, 0f) })
    }

    private fun refresh() {
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
        val today = RecordingsActivity.dayStart(System.currentTimeMillis())
        val dayLabel = when (day) {
            today -> L.t("aujourd'hui")
            // The start of the day one hour before today's midnight is yesterday's start.
            RecordingsActivity.dayStart(today - 3_600_000L) -> L.t("hier")
            else -> SimpleDateFormat("EEE d MMM", L.locale).format(Date(day))
        }
        val item = list.getOrNull(cur)
        val p = position
        title.text = "${if (star) "★ " else ""}${cam.name} · $dayLabel ${fmt.format(Date(p))}"
        // Sous-titre : nature du morceau en cours.
        sub.text = when {
            item == null -> ""
            item.kind != 0 -> {
                // Dans le continu : dernière détection de la minute écoulée, s'il y en a une.
                val d = dets.lastOrNull { it.time <= p && it.time >= p - 60_000 }
                L.t("Enregistrement continu") + (if (d == null) "" else " · ${L.t(d.kindNow.fr)} ${fmt.format(Date(d.time))}")
            }
            else -> {
                // Alerts are grouped by epoch hour number (start / 3_600_000). With three alerts
                // in the bucket and the current one second, the text reads 2 of 3.
                val h = item.start / 3_600_000L
                val heure = list.filter { it.kind == 0 && it.start / 3_600_000L == h }
                L.f("Alerte %d sur %d de l'heure", heure.indexOf(item) + 1, heure.size) +
                    " · ${L.t(item.ev?.kindNow?.fr ?: "Mouvement")}" +
                    (if (list.getOrNull(cur + 1)?.kind == 1) " · ${L.t("puis enregistrement continu")}" else "")
            }
        }
        // Copied into the companion statics, which are readable outside this activity.
        lastTitle = title.text.toString(); lastSub = sub.text.toString()
        // Compte à rebours vers le morceau suivant, dans les 4 dernières secondes.
        val p2 = player
        val nxt = list.getOrNull(cur + 1)
        // The countdown needs chaining on, a next item, and a player that knows its duration and
        // has no error.
        if (chain(this) && item != null && nxt != null && p2 != null && p2.durMs > 0 && p2.error == null) {
            // Whole seconds remain, truncated. A 60000 ms duration at 57400 ms gives 2, so the
            // chip shows.
            val left = ((p2.durMs - p2.posMs) / 1000).toInt()
            if (left in 0..3) {
                // For a continuous next item, the first detection inside it is used. For an alert
                // clip, the clip's own event is used.
                val d = if (nxt.kind != 0) dets.firstOrNull { it.time >= nxt.start && it.time < nxt.end } else nxt.ev
                // maxOf keeps a displayed 0 as "1 s".
                next.text = "${L.t("Suivante")} : ${fmt.format(Date(d?.time ?: nxt.start))} " +
                    "${d?.kindNow?.fr?.let { L.t(it) } ?: L.t("Enregistrement continu")} " +
                    L.f("dans %d s", maxOf(1, left))
                next.visibility = View.VISIBLE
                lastNext = next.text.toString()
            } else next.visibility = View.GONE
        } else next.visibility = View.GONE
        // Cadran 24 h : continu, alertes, détections et curseur.
        val segs = list.filter { it.kind == 1 }.map { it.start to it.end }
        val evs = list.filter { it.kind == 0 }.map { it.start to it.end }
        val det = dets.map { it.time }
        // 24 h line with nine labels, 00, 03 … 24, spread evenly.
        dayLine.set(day, 24 * 3_600_000L, segs, evs, det, p, color, (0..8).map { "%02d".format(it * 3) })
        // Zoom sur l'heure en cours, graduée toutes les 10 min.
        val h0 = p / 3_600_000L * 3_600_000L
        val fh = SimpleDateFormat("HH:mm", Locale.US)
        zoomLabel.text = "${L.t("Zoom 1 h")} · ${fh.format(Date(h0))} – ${fh.format(Date(h0 + 3_600_000L))}"
        // Seven labels, one every 10 minutes from h0 to h0+60 min.
        zoomLine.set(h0, 3_600_000L, segs, evs, det, p, color, (0..6).map { fh.format(Date(h0 + it * 600_000L)) })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // En écriture de droite à gauche, les flèches gauche et droite échangent leur sens.
        val forward = if (L.rtl) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        val backward = if (L.rtl) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        return when (keyCode) {
            // ▶ : détection suivante.
            forward, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { showPanel(); jumpDet(+1); true }
            backward, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND -> { showPanel(); jumpDet(-1); true }
            // Seeks 10 minutes later. Past the last item, playAt falls back to the last item.
            KeyEvent.KEYCODE_DPAD_UP -> { showPanel(); playAt(position + 10 * 60_000); true }
            // Seeking back is clamped to the start of the day.
            KeyEvent.KEYCODE_DPAD_DOWN -> { showPanel(); playAt(maxOf(day, position - 10 * 60_000)); true }
            // Only starts tracking on the first down event, so a long press reaches
            // onKeyLongPress. Pause itself happens on key-up.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { if (event.repeatCount == 0) { event.startTracking(); okLong = false }; true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { togglePause(); true }
            // Menu and Info toggle chaining directly, the same action as a long OK press.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> { toggleChain(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return super.onKeyLongPress(keyCode, event)
        // okLong stops the matching key-up from also pausing.
        okLong = true; toggleChain(); return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // A canceled key or one that already triggered the long press does not pause. okLong is
        // reset for the next press.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { if (!okLong && !event.isCanceled) togglePause(); okLong = false; true }
        else -> super.onKeyUp(keyCode, event)
    }

    fun togglePause() {
        showPanel()
        val p = player
        // Pause can be toggled only on a live player. After the end, an error or a missing player,
        // the current item restarts from its beginning.
        if (p != null && !p.ended && p.error == null) p.paused = !p.paused
        else if (cur >= 0) startItem(cur, 0)
        // Reads the player captured before any restart to decide between showing "Pause" and
        // hiding the message.
        if (p != null && p.paused) showMsg(L.t("Pause")) else msg.visibility = View.GONE
    }

    fun toggleChain() {
        val ctx: Context = this
        // Flips the stored preference. chain() reads it on every later check, so the change takes
        // effect at the next item end.
        val nxt = !chain(ctx); setChain(ctx, nxt)
        updateChainHint(); showPanel()
        Diag.log("Enregistrements : enchaîner les détections \u2192 ${if (nxt) "oui" else "non"}")
        Toast.makeText(ctx, "${L.t("Enchaîner les détections")} : ${L.t(if (nxt) "oui" else "non")}", Toast.LENGTH_SHORT).show()
    }

    /** Saute à la détection jouable suivante ou précédente selon [dir]. */
    private fun jumpDet(dir: Int) {
        val p = position
        // A detection counts as playable if some item covers it, with 1 s of slack before the
        // item's start.
        val jouables: (Long) -> Boolean = { t -> list.any { t >= it.start - 1_000 && t < it.end } }
        // The 3 s margin steps past a detection right at the playhead. At p=10:00:00, a detection
        // at 10:00:02 is skipped forward.
        val target = if (dir > 0) dets.firstOrNull { it.time > p + 3_000 && jouables(it.time) }?.time
                     else dets.lastOrNull { it.time < p - 3_000 && jouables(it.time) }?.time
        // The "no other detection" message hides itself after 2 s.
        if (target == null) { showMsg(L.t("Aucune autre d\u00e9tection")); handler.postDelayed({ msg.visibility = View.GONE }, 2000); return }
        // Dans le continu, on reprend 5 s avant la détection.
        val dansContinu = list.any { it.kind == 1 && target >= it.start && target < it.end }
        // In continuous footage, playback starts 5 s early. A detection at 10:15:30 plays from
        // 10:15:25. An alert clip restarts from 0, because playAt drops offsets for kind 0.
        playAt(if (dansContinu) target - 5_000 else target)
    }

    /** Frise horaire : plages du continu, alertes, détections, curseur et graduations. */
    class Line(ctx: Context) : View(ctx) {
        /**
         * H is the view height in dp that the activity requests for each line.
         */
        companion object { const val H = 50; const val LABELS_BOTTOM = 47 }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val density = ctx.resources.displayMetrics.density

        private var from = 0L
        private var span = 1L
        private var cont = emptyList<Pair<Long, Long>>()
        private var clips = emptyList<Pair<Long, Long>>()
        private var ticks = emptyList<Long>()
        private var pos = 0L
        private var col = Color.WHITE
        private var labels = emptyList<String>()

        /**
         * Stores the whole state at once and requests a redraw. refresh calls it every tick.
         */
        fun set(from: Long, span: Long, cont: List<Pair<Long, Long>>, clips: List<Pair<Long, Long>>, ticks: List<Long>, pos: Long, col: Int, labels: List<String>) {
            this.from = from; this.span = span; this.cont = cont; this.clips = clips; this.ticks = ticks; this.pos = pos; this.col = col; this.labels = labels
            invalidate()
        }

        /**
         * Maps a time to x, clamped to the view. With from=10:00, span 1 h and t=10:15, it gives
         * 0.25×width. Earlier times give 0.
         */
        private fun x(t: Long) = ((t - from).toFloat() / span).coerceIn(0f, 1f) * width

        override fun onDraw(c: Canvas) {
            // The track runs from 8 dp to 26 dp, and the labels sit 18 dp below its bottom.
            val top = 8 * density
            val bottom = top + 18 * density
            paint.color = 0xFF2A2C33.toInt()
            c.drawRoundRect(RectF(0f, top, width.toFloat(), bottom), 5 * density, 5 * density, paint)
            // Keeps the tint's RGB and forces a faint alpha for continuous ranges. Alerts use a
            // stronger alpha.
            paint.color = (col and 0xFFFFFF) or 0x66000000
            // Draws only ranges that overlap the window, at least 2 dp wide so short pieces stay
            // visible.
            cont.forEach { (a, b) -> if (b > from && a < from + span) c.drawRect(x(a), top, maxOf(x(b), x(a) + 2 * density), bottom, paint) }
            paint.color = (col and 0xFFFFFF) or 0xAA000000.toInt()
            // Alerts fill the middle half of the track height and are at least 3 dp wide.
            clips.forEach { (a, b) -> if (b > from && a < from + span) c.drawRect(x(a), top + 0.25f * (bottom - top), maxOf(x(b), x(a) + 3 * density), top + 0.75f * (bottom - top), paint) }
            paint.color = col
            // Detection ticks inside [from, from+span) stick 4 dp above and below the track.
            ticks.forEach { if (it >= from && it < from + span) { val tx = x(it); c.drawRect(tx - 1.5f * density, top - 4 * density, tx + 1.5f * density, bottom + 4 * density, paint) } }
            paint.color = Color.WHITE
            // The cursor range includes from+span, and the cursor is taller than the ticks.
            if (pos in from..(from + span)) { val px = x(pos); c.drawRect(px - 1.5f * density, top - 7 * density, px + 1.5f * density, bottom + 7 * density, paint) }
            paint.color = 0xFF9EA0A8.toInt()
            paint.textSize = 11 * density
            labels.forEachIndexed { i, s ->
                val tx = if (labels.size <= 1) 0f else width.toFloat() * i / (labels.size - 1)
                paint.textAlign = when (i) { 0 -> Paint.Align.LEFT; labels.size - 1 -> Paint.Align.RIGHT; else -> Paint.Align.CENTER }
                c.drawText(s, tx, bottom + 18 * density, paint)
            }
        }
    }

    companion object {
        const val EXTRA_CAM = "cam"
        const val EXTRA_DAY = "day"
        const val EXTRA_AT = "at"

        /**
         * Chaining defaults to on when the preference has never been written.
         */
        fun chain(ctx: Context) = ctx.getSharedPreferences("rec", Context.MODE_PRIVATE).getBoolean("chain", true)
        /**
         * apply() writes in the background, but later reads in this process already see the new
         * value.
         */
        fun setChain(ctx: Context, v: Boolean) { ctx.getSharedPreferences("rec", Context.MODE_PRIVATE).edit().putBoolean("chain", v).apply() }

        /** Lecture en cours, null hors de cet écran. */
        @Volatile @JvmStatic var current: LocalPlaybackActivity? = null

        /** Derniers textes affichés et dernier morceau lancé. */
        @Volatile @JvmStatic var lastTitle = ""; @Volatile @JvmStatic var lastSub = ""; @Volatile @JvmStatic var lastNext = ""
        /**
         * Set by startItem each time an item is chosen, even before a surface exists.
         */
        @Volatile @JvmStatic var lastItem: RecIndex.Item? = null
    }
}
