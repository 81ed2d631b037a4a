/*
 * Shows a single floating 16:9 video window over other apps, playing a chosen camera, and keeps it
 * in step with settings, app state and motion events. Settings live in the "veille" preferences:
 * start and stop write them, and resume launches a one-second tick on the main looper. Each tick
 * calls update, which asks blocker why the window cannot show, then builds, rebuilds or removes
 * it. motion() moves the follow target and the red-frame deadline, then posts an immediate update.
 * Listeners are told whenever the window appears or disappears and when start or stop runs.
 */
package com.pelvitra.camview.events

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.pelvitra.camview.CamPlayer
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.CrashGuard
import com.pelvitra.camview.Diag
import com.pelvitra.camview.HdmiActivity
import com.pelvitra.camview.Img
import com.pelvitra.camview.ScreensaverActivity
import com.pelvitra.camview.TvState
import com.pelvitra.camview.VideoTextureView

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Mode « veille » : une case vidéo qui flotte au-dessus des autres applis, sur la caméra choisie.
 * Deux comportements au choix :
 *
 *  • FOLLOW (1) — rond bleu. La case passe sur la caméra qui bouge, puis retourne à la caméra
 *    choisie 30 s après le dernier mouvement.
 *  • BABY (2) — rond orange. La case garde toujours SA caméra ; un mouvement ailleurs ouvre
 *    l'alerte vidéo. Un mouvement sur la caméra affichée fait clignoter le cadre.
 */
object Veille {

    /**
     * FOLLOW and BABY are used as a coerceIn range, so any stored or passed mode outside 1..2 is
     * clamped to the nearer one.
     */
    const val FOLLOW = 1
    const val BABY = 2
    const val BLINK_MS = 10_000L
    const val FOLLOW_MS = 30_000L
    private const val PREFS = "veille"
    /**
     * Indexed by the size setting 0..2. Example on a 1920×1080 screen with size 1: width 1920×0.33
     * = 633 px, height 633×9/16 = 356 px, before build clamps the width.
     */
    val SIZES = floatArrayOf(0.25f, 0.33f, 0.40f)  // largeur relative au grand côté de l'écran (le 16:9 s'ensuit)
    val SIZE_NAMES = arrayOf("Petite", "Moyenne", "Grande")

    /** Réglages bruts de la veille (prefs « veille »). */
    class Conf(val on: Boolean, val camId: String, val corner: Int, val size: Int, val mode: Int)

    /**
     * Reads the preferences on every call, with no cache, and clamps corner to 0..3, size to 0..2
     * and mode to FOLLOW..BABY. The default mode here is BABY, while start defaults to FOLLOW. A
     * missing camera id becomes empty, which reload treats as off.
     */
    fun conf(ctx: Context): Conf {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Conf(p.getBoolean("on", false),
            p.getString("cam", "") ?: "",
            p.getInt("corner", 0).coerceIn(0, 3),
            p.getInt("size", 1).coerceIn(0, 2),
            p.getInt("mode", BABY).coerceIn(FOLLOW, BABY))
    }

    fun on(ctx: Context): Boolean = conf(ctx).on

    fun mode(ctx: Context): Int = conf(ctx).mode

    /**
     * Clears any followed camera so that a mode switch starts from the chosen camera.
     */
    fun setMode(ctx: Context, m: Int) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("mode", m.coerceIn(FOLLOW, BABY)).apply()
        followCam = null; followUntil = 0L
        Diag.log("Veille : mode " + if (m == FOLLOW) "« suit le mouvement » (rond bleu)"
            else "« Bébé » (rond orange) — la case garde sa caméra, un mouvement ailleurs ouvre l'alerte vidéo")
    }

    // —— état (thread principal sauf indication) ——
    private val main = Handler(Looper.getMainLooper())
    private var root: FrameLayout? = null
    private var player: CamPlayer? = null
    /**
     * update compares this with the current target and tears the window down when they differ.
     */
    private var shownCam: String? = null      // camera id affichée (null = aucune)
    private var shownCamName: String? = null
    /**
     * A mismatch with TvState.onScreen also forces a rebuild, because build configures the video
     * differently when a TV channel is on screen.
     */
    private var shownOverTv = false
    var shownWidth = 0                        // largeur de la fenêtre posée
        private set
    /**
     * Corner codes follow build's gravity: 0 bottom-right, 1 top-right, 2 bottom-left, 3 top-left.
     */
    var shownCorner = -1                      // coin où la case est posée (-1 = absente)
        private set

    // Cible de la case : FOLLOW = caméra qui bouge depuis < 30 s (sinon caméra choisie) ;
    // BABY = toujours la caméra choisie, un mouvement ailleurs ouvre l'alerte.
    @Volatile private var followCam: String? = null
    /**
     * Deadline in now() milliseconds; update drops followCam once it is reached.
     */
    @Volatile private var followUntil = 0L
    val following: String? get() = followCam

    // Horloge : null = réelle, sinon simulée.
    @JvmStatic @Volatile var testNow: Long? = null
    /**
     * Every follow and blink deadline goes through here, so setting testNow moves them all
     * together.
     */
    private fun now(): Long = testNow ?: System.currentTimeMillis()
    // Cadre rouge si mouvement sur la caméra affichée depuis < 10 s.
    @Volatile private var blinkUntil = 0L
    /**
     * Toggled by the blink runnable on each 500 ms step.
     */
    private var blinkOn = false
    val blinking: Boolean get() = root != null && now() < blinkUntil
    @Volatile var hiddenWhy: String = ""      // pourquoi elle n'est PAS affichée
        private set
    /**
     * Previous blocker result, so a hidden reason is logged only when it changes.
     */
    private var lastWhy: String? = null
    val shown: Boolean get() = root != null
    val shownName: String? get() = if (root != null) shownCamName else null
    /** La case est posée sans prendre le focus ni les touches : la télécommande reste à l'appli du dessous. */
    val passesRemote: Boolean
        get() {
            // Reads the flags the window was added with; false when no window is shown.
            val v = root ?: return false
            val lp = v.layoutParams as? WindowManager.LayoutParams ?: return false
            return lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0
                && lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0
        }
    /**
     * Only in BABY mode with a window shown: returns the corner on the same top or bottom edge but
     * the opposite side, e.g. 0 (bottom-right) gives 2 (bottom-left).
     */
    fun alertCorner(c: Context): Int? =
        if (root != null && shownCorner >= 0 && mode(c) == BABY) when (shownCorner) {
            0 -> 2; 1 -> 3; 2 -> 0; else -> 1
        } else null
    /**
     * Any exception while checking gives false.
     */
    fun overTv(c: Context): Boolean = try {
        val m = conf(c)
        m.on && !CrashGuard.safe && AlertService.canOverlay(c) && AlertHook.allowed(c)
            && CameraStore.active(c).any { it.id == m.camId }
    } catch (e: Exception) { false }
    private var ticking = false
    private var app: Context? = null
    private var slowTick = 0
    private var slowWhy: String? = null

    /** Pourquoi la veille ne peut PAS s'afficher maintenant (null = elle peut). */
    fun blocker(c: Context): String? {
        if (CrashGuard.safe) return "mode sans échec"
        if (!AlertService.canOverlay(c)) return "autorisation « afficher par-dessus » absente"
        // In BABY mode the window stays up during an alert, which alertCorner places on the other
        // side.
        if (AlertOverlay.showing && mode(c) != BABY) return "alerte en cours"
        if (ScreensaverActivity.open) return "économiseur d'écran de GraviCam"
        val top = CrashGuard.topActivity()
        // Any app activity on top hides the window, except HdmiActivity or a class named
        // TvActivity.
        if (top != null && top !is HdmiActivity && top.javaClass.simpleName != "TvActivity")
            return "GraviCam à l'écran (${top.javaClass.simpleName})"
        if (root == null || ++slowTick >= 30) {     // case affichée : lookup caméra + préférence toutes les 30 s
            slowTick = 0
            slowWhy = when {
                !AlertHook.allowed(c) -> "fonction Premium"
                CameraStore.active(c).none { it.id == conf(c).camId } -> "caméra introuvable ou désactivée"
                else -> null
            }
        }
        return slowWhy
    }

    /**
     * An empty camera id counts as off. stop is called only when a window or loop exists, so idle
     * reloads neither log nor sync the service.
     */
    fun reload(ctx: Context) {
        val m = conf(ctx)
        if (m.on && m.camId.isNotEmpty()) start(ctx, m.camId, m.corner, m.size, m.mode)
        else if (root != null || ticking) stop(ctx)
    }

    /**
     * Writes all settings first, then removes the current window so the next tick rebuilds it with
     * the new camera, corner and size. If the loop is already running, resume does not post a
     * second one.
     */
    fun start(ctx: Context, camId: String, corner: Int, size: Int, mode: Int = FOLLOW) {
        val c = ctx.applicationContext
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("on", true).putString("cam", camId)
            .putInt("corner", corner.coerceIn(0, 3)).putInt("size", size.coerceIn(0, 2))
            .putInt("mode", mode.coerceIn(FOLLOW, BABY)).apply()
        followCam = null; followUntil = 0L
        val camName = CameraStore.active(c).firstOrNull { it.id == camId }?.name ?: camId
        // Indexes are clamped again because CORNERS and SIZE_NAMES are read with them.
        Diag.log("Veille : allumée — « $camName », ${AlertPrefs.CORNERS[corner.coerceIn(0, 3)].lowercase()}, taille ${SIZE_NAMES[size.coerceIn(0, 2)].lowercase()}")
        removeNow()
        resume(c)           // applique la taille/coin tout de suite
        AlertService.sync(c)
        changed()
    }

    fun stop(ctx: Context) {
        val c = ctx.applicationContext
        // Read before writing off, so "arrêtée" is logged only on a real transition.
        val was = on(c)
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("on", false).apply()
        // The blink runnable is not removed, but with root null it draws nothing and stops
        // rescheduling.
        removeNow(); ticking = false; main.removeCallbacks(tick)
        hiddenWhy = "arrêtée"; followCam = null; followUntil = 0L; blinkUntil = 0L
        if (was) Diag.log("Veille : arrêtée")
        AlertService.sync(c)
        changed()
    }

    /** Relance la boucle si la veille est allumée, sinon retire la case. */
    fun resume(ctx: Context) {
        // Kept for the tick and for updates posted by motion, which have no context of their own.
        app = ctx.applicationContext
        if (!on(app!!)) { if (root != null) removeNow(); return }
        // The ticking flag prevents two loops from running at once.
        if (!ticking) { ticking = true; main.post(tick) }
    }

    /** Mouvement sur une caméra (aussi appelée pour celles non choisies). FOLLOW fait passer la case
     *  sur elle ; un mouvement sur la caméra visée fait clignoter le cadre ; les événements OFFLINE
     *  sont ignorés. Renvoie vrai si la case affichée est concernée. */
    fun motion(ctx: Context, cam: Camera, kind: EvKind): Boolean {
        val c = ctx.applicationContext
        val m = conf(c)
        if (!m.on || kind == EvKind.OFFLINE) return false
        val now = now()
        if (m.mode == FOLLOW && cam.id != m.camId) {
            if (followCam != cam.id) Diag.log("Veille : mouvement sur « ${cam.name} » → la case passe sur elle (retour 30 s après le dernier mouvement)")
            followCam = cam.id; followUntil = now + FOLLOW_MS
        } else if (m.mode == FOLLOW && cam.id == m.camId) {
            followCam = null; followUntil = 0L      // retour immédiat sur la cam fixe
        }
        val target = if (m.mode == FOLLOW) followCam ?: m.camId else m.camId
        if (cam.id == target) {
            if (now >= blinkUntil) Diag.log("Veille : mouvement sur « ${cam.name} » → cadre rouge")
            // Each motion pushes the deadline to ten seconds after the latest event.
            blinkUntil = now + BLINK_MS    // déjà rouge ? la case à venir l'affichera en rouge d'emblée
            // Removing before posting keeps a single blink chain running.
            main.removeCallbacks(blink); main.post(blink)
        }
        // mise à jour immédiate plutôt qu'au prochain tick
        if (root != null || ticking) main.post { try { app?.let { update(it) } } catch (_: Exception) { } }
        return root != null && (m.mode == FOLLOW || cam.id == m.camId)
    }

    // —— boucle 1 s : suivi + affichage/masquage selon l'état ——
    private val tick = object : Runnable {
        override fun run() {
            val c = app
            if (c == null) { ticking = false; return }
            if (!on(c)) { ticking = false; removeNow(); return }
            try { update(c) } catch (e: Exception) { Diag.log("Veille : ${e.javaClass.simpleName} ${e.message}"); removeNow() }
            // stop, called from update for a missing camera, writes off, which ends the loop here.
            if (on(c)) main.postDelayed(this, 1000) else ticking = false
        }
    }

    private fun update(c: Context) {
        val m = conf(c)
        // suivi : le passage expire de lui-même
        if (followCam != null && (mode(c) != FOLLOW || now() >= followUntil)) {
            Diag.log("Veille : plus de mouvement depuis 30 s → retour à la caméra choisie"); followCam = null
        }
        if (!m.on) { if (root != null) removeNow(); return }
        val why = blocker(c)
        hiddenWhy = why ?: ""
        if (why != lastWhy) { lastWhy = why
            // A reason is logged only if a window was shown or the reason is the permission or the
            // camera. This keeps hidden-to-hidden changes out of the log.
            if (why != null && (root != null || why.startsWith("autorisation") || why.startsWith("caméra")))
                Diag.log("Veille : masquée ($why)") }
        // caméra choisie introuvable ou désactivée : la veille s'arrête
        if (why != null && why.startsWith("caméra")) { stop(c); return }
        if (why != null) { if (root != null) removeNow(); return }
        val overTv = TvState.onScreen
        // A followed camera that is no longer active falls back to the chosen one.
        val tId = followCam?.takeIf { id -> CameraStore.active(c).any { it.id == id } } ?: m.camId
        if (root != null && (shownCam != tId || shownOverTv != overTv)) removeNow()
        if (root == null) {
            // With no active camera for the target, nothing is built and the next tick tries
            // again.
            val cam = CameraStore.active(c).firstOrNull { it.id == tId } ?: return
            build(c, cam, m.corner, m.size, overTv)
            // A window built during a blink period turns red at once instead of waiting for the
            // next motion.
            if (now() < blinkUntil) { main.removeCallbacks(blink); main.post(blink) }   // cadre dès l'apparition
        }
    }

    /** Clignote/stoppe le cadre rouge. */
    private val blink = object : Runnable {
        // While the deadline holds, the frame alternates between levels 2 and 1 every 500 ms,
        // about 20 steps for 10 s. After the deadline it draws level 0 once and stops.
        override fun run() {
            val v = root
            val hot = v != null && now() < blinkUntil
            blinkOn = hot && !blinkOn
            v?.let { frame(it, if (hot) if (blinkOn) 2 else 1 else 0) }
            if (hot) main.postDelayed(this, 500)
        }
    }

    // —— fenêtre système (réglages propres à la veille : coin, taille, caméra) ——
    private fun build(c: Context, cam: Camera, corner: Int, size: Int, overTv: Boolean) {
        val dm = c.resources.displayMetrics
        val d = dm.density
        val screen = maxOf(dm.widthPixels, dm.heightPixels)
        // The width is kept between 200 dp and the screen minus 48 dp. The height is always
        // derived from the width.
        val w = (screen * SIZES[size]).toInt().coerceIn(dp(d, 200), screen - dp(d, 48))
        val h = w * 9 / 16
        val box = FrameLayout(c)
        val bg = GradientDrawable().apply { setColor(Color.BLACK); cornerRadius = dp(d, 12).toFloat() }
        box.background = bg
        // Clipping to the rounded background also rounds the corners of the snapshot and the
        // video.
        box.clipToOutline = true
        box.outlineProvider = ViewOutlineProvider.BACKGROUND
        val snap = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // The cached snapshot fills the window until the first video frame arrives. A failure only
        // leaves it empty.
        try { Img.cached(snap, "snap:${cam.id}", 640) } catch (_: Exception) { }
        box.addView(snap, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val video = VideoTextureView(c)
        video.fill = true; if (overTv) video.forceTexture = true
        box.addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame(box, 0)   // cadre fin et discret au repos ; le rouge clignote à la volée
        val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
        // The window is neither focusable nor touchable, so the remote and touches reach the app
        // below. passesRemote tests exactly these two flags.
        val lp = WindowManager.LayoutParams(w, h, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT)
        lp.gravity = (if (corner == 2 || corner == 3) Gravity.LEFT else Gravity.RIGHT) or
            (if (corner == 1 || corner == 3) Gravity.TOP else Gravity.BOTTOM)
        // Offsets are measured from the two edges chosen by the gravity.
        lp.x = dp(d, 32); lp.y = dp(d, 28)
        lp.title = "GraviCam veille"
        (c.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(box, lp)
        // State is set only after addView returns. If addView throws, root stays null and the
        // tick's catch handles it.
        root = box; shownCam = cam.id; shownCamName = cam.name; shownOverTv = overTv; shownWidth = w; shownCorner = corner
        changed()

        // The TextView is never added to the layout.
        val p = CamPlayer(video, TextView(c), cam.name, false)
        p.muted = true          // jamais de son derrière l'appli du dessous
        p.alertOverTv = overTv
        player = p
        // Fades the snapshot out, then removes it from layout once video is drawing.
        p.onFirstFrame = {
            snap.animate().alpha(0f).setDuration(200)
                .withEndAction { snap.visibility = View.GONE }.start()
        }
        // Starts playback of the URL returned by url(true); the player is muted above.
        p.play(cam.url(true))
        val host = CrashGuard.topActivity()
        Diag.log("Veille : « ${cam.name} » affichée ${AlertPrefs.CORNERS[corner].lowercase()} (${SIZE_NAMES[size].lowercase()}, ${w}×${h}), par-dessus ${host?.javaClass?.simpleName ?: "une autre appli"}" +
            (if (overTv) " — chaîne à l'écran : décodage logiciel" else "") + " ; télécommande laissée à l'appli du dessous")
    }

    /**
     * Releases the player before clearing the state. Listeners are told only when a window
     * existed. Removal errors are ignored because the state is already cleared.
     */
    private fun removeNow() {
        player?.release(); player = null
        val v = root; root = null; shownCam = null; shownCamName = null; shownWidth = 0; shownCorner = -1
        if (v != null) changed()
        v?.let { try { (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) } catch (_: Exception) { } }
    }

    // —— écoute des changements d'état (case posée / retirée, réglages) ——
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * A throwing listener does not stop the others.
     */
    private fun changed() { for (l in listeners) try { l() } catch (_: Exception) { } }

    /**
     * Level 0 is the resting thin white border, 1 the dimmed red phase and 2 the bright red phase.
     * At density 2 the strokes are 2, 6 and 10 px; level 0 is never thinner than 2 px.
     */
    private fun frame(v: FrameLayout, level: Int) {
        val d = v.resources.displayMetrics.density
        val fg = GradientDrawable().apply {
            setColor(Color.TRANSPARENT); cornerRadius = 12 * d
            when (level) {
                0 -> setStroke(maxOf((1 * d).toInt(), 2), 0x99FFFFFF.toInt())   // blanc fin : au repos
                1 -> setStroke((3 * d).toInt(), 0xCCE3051B.toInt())             // rouge atténué : phase creuse du clignotement
                else -> setStroke((5 * d).toInt(), 0xFFFF3B30.toInt())          // rouge vif : mouvement < 10 s
            }
        }
        v.foreground = fg
    }

    /**
     * Truncates toward zero, e.g. 48 dp at density 1.5 gives 72 px.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()
}
