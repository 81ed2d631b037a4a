package com.pelvitra.camview.events

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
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
import com.pelvitra.camview.Img
import com.pelvitra.camview.L
import com.pelvitra.camview.PlayerActivity
import com.pelvitra.camview.TvState
import com.pelvitra.camview.VideoTextureView

/** Carte vidéo d'alerte, par-dessus les autres applis ou dans l'écran de l'appli au premier plan. */
object AlertOverlay {
    @Volatile var showing = false
        private set
    /** elapsedRealtime de l'ouverture du lecteur plein écran depuis une alerte. */
    @Volatile var playerOpenedAt = 0L

    // —— état (thread principal) ——
    private val main = Handler(Looper.getMainLooper())
    private var root: FrameLayout? = null
    /** Activité qui héberge la carte ; null = fenêtre système par-dessus les autres applis. */
    private var host: Activity? = null
    private var player: CamPlayer? = null
    private var cam: Camera? = null
    private var app: Context? = null
    /** Lecteur plein écran ouvert par l'alerte sans autorisation : refermé à la fin des secondes. */
    private var openedFull = false
    private val timeout = Runnable { dismiss(false) }

    fun show(ctx: Context, cam: Camera, kind: EvKind, eventId: Long, prefs: AlertPrefs) {
        // Une nouvelle alerte remplace la carte en cours.
        removeNow()
        val c = ctx.applicationContext
        // Sans autorisation « afficher par-dessus », la carte va dans l'écran de l'appli à l'écran.
        val top = if (AlertService.canOverlay(c)) null else CrashGuard.topActivity() ?: return
        val am = c.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val videoBehind = TvState.onScreen || try { am?.isMusicActive == true } catch (e: Exception) { false }
        val full = prefs.display == 1 || prefs.videoFull && videoBehind
        // Mode Bébé de la Veille : l'alerte prend le coin opposé à la case.
        val corner = Veille.alertCorner(c) ?: prefs.corner.coerceIn(0, 3)
        val dm = c.resources.displayMetrics
        val d = dm.density
        val w = if (full) ViewGroup.LayoutParams.MATCH_PARENT else (maxOf(dm.widthPixels, dm.heightPixels) * 0.33f).toInt()
        val h = if (full) ViewGroup.LayoutParams.MATCH_PARENT else w * 9 / 16
        val gravity = (if (corner == 2 || corner == 3) Gravity.LEFT else Gravity.RIGHT) or
            (if (corner == 1 || corner == 3) Gravity.TOP else Gravity.BOTTOM)
        val mx = (32 * d).toInt(); val my = (28 * d).toInt()

        val box = object : FrameLayout(top ?: c) {
            // OK : la caméra en plein écran ; Retour : la carte se ferme.
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                val ok = e.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || e.keyCode == KeyEvent.KEYCODE_ENTER
                if (!ok && e.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e)
                if (e.action == KeyEvent.ACTION_UP) dismiss(ok)
                return true
            }
        }
        box.background = GradientDrawable().apply { setColor(Color.BLACK); cornerRadius = if (full) 0f else 12 * d }
        box.clipToOutline = true
        box.outlineProvider = ViewOutlineProvider.BACKGROUND
        box.foreground = GradientDrawable().apply {
            setColor(Color.TRANSPARENT); cornerRadius = if (full) 0f else 12 * d; setStroke((3 * d).toInt(), kind.color)
        }
        box.isFocusable = true
        box.isFocusableInTouchMode = true
        box.setOnClickListener { dismiss(true) }
        val snap = ImageView(box.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        try { Img.cached(snap, "snap:${cam.id}", 640) } catch (_: Exception) { }
        box.addView(snap, FrameLayout.LayoutParams(-1, -1))
        val video = VideoTextureView(box.context)
        video.fill = true
        if (TvState.onScreen) video.forceTexture = true
        box.addView(video, FrameLayout.LayoutParams(-1, -1))
        box.addView(TextView(box.context).apply {
            text = "${L.t(kind.fr)} · ${cam.name}"
            setTextColor(kind.onColor); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
            setPadding((10 * d).toInt(), (3 * d).toInt(), (10 * d).toInt(), (3 * d).toInt())
            background = GradientDrawable().apply { setColor(kind.color); cornerRadius = 8 * d }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply { setMargins((10 * d).toInt(), (10 * d).toInt(), 0, 0) })
        box.addView(TextView(box.context).apply {
            text = L.t("OK : la regarder en plein écran")
            setTextColor(Color.WHITE); textSize = 12f
            setPadding((10 * d).toInt(), (4 * d).toInt(), (10 * d).toInt(), (6 * d).toInt())
            setShadowLayer(6f, 0f, 1f, Color.BLACK)
        }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))

        if (top == null) {
            val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            // Fenêtre focalisable (OK et Retour vont à la carte), les touchers à côté passent dessous.
            val lp = WindowManager.LayoutParams(w, h, type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT)
            lp.gravity = gravity
            if (!full) { lp.x = mx; lp.y = my }
            lp.title = "Alerte"
            (c.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(box, lp)
        } else {
            (top.window.decorView as ViewGroup).addView(box, FrameLayout.LayoutParams(w, h, gravity).apply {
                if (!full) setMargins(mx, my, mx, my)
            })
        }
        // L'état n'est posé qu'une fois la carte ajoutée.
        root = box; host = top; this.cam = cam; app = c; showing = true
        box.requestFocus()

        val p = CamPlayer(video, TextView(c), cam.name, prefs.camSound)
        p.muted = !prefs.camSound
        p.alertOverTv = TvState.onScreen
        p.onFirstFrame = { snap.animate().alpha(0f).setDuration(200).withEndAction { snap.visibility = View.GONE }.start() }
        player = p
        p.play(cam.url(true))
        start(c, prefs)
        Diag.log("Alerte : « ${cam.name} » (${L.t(kind.fr).lowercase()}, événement $eventId) — " +
            (if (full) "plein écran" else AlertPrefs.CORNERS[corner].lowercase()) + ", ${prefs.seconds} s, " +
            (top?.let { "dans ${it.javaClass.simpleName}" } ?: "par-dessus les autres applis"))
    }

    /** Avant Android 10, sans autorisation : la caméra s'ouvre en plein écran, puis l'écran d'avant revient. */
    fun showWithoutOverlay(ctx: Context, cam: Camera, eventId: Long, prefs: AlertPrefs) {
        removeNow()
        val c = ctx.applicationContext
        this.cam = cam; app = c
        if (!openPlayer(c, cam)) return
        openedFull = true; showing = true
        start(c, prefs)
        Diag.log("Alerte : « ${cam.name} » (événement $eventId) ouverte en plein écran pour ${prefs.seconds} s")
    }

    /** Ferme l'alerte ; [openPlayer] ouvre ensuite sa caméra en plein écran. */
    fun dismiss(openPlayer: Boolean) {
        val c = app
        val shown = cam
        val full = openedFull
        removeNow()
        // Fin des secondes d'une alerte ouverte en plein écran : le lecteur ouvert par elle se ferme.
        if (full && !openPlayer) (CrashGuard.topActivity() as? PlayerActivity)?.finish()
        if (openPlayer && c != null && shown != null) openPlayer(c, shown)
    }

    /** L'alerte hébergée par cette activité est retirée quand elle disparaît. */
    fun hostGone(a: Activity) {
        if (root != null && host === a) removeNow()
    }

    /** Bip, son des autres applis, puis fermeture au bout des secondes réglées. */
    private fun start(c: Context, prefs: AlertPrefs) {
        if (prefs.sound) try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
            main.postDelayed({ tg.release() }, 1000)
        } catch (_: Throwable) { }
        BackgroundPause.start(c, prefs.videoMute, prefs.videoPause)
        main.postDelayed(timeout, prefs.seconds * 1000L)
    }

    /** Lecteur plein écran de la caméra (position dans CameraStore.load) ; faux si elle n'y est plus. */
    private fun openPlayer(c: Context, cam: Camera): Boolean {
        val idx = CameraStore.load(c).indexOfFirst { it.id == cam.id }
        if (idx < 0) return false
        playerOpenedAt = SystemClock.elapsedRealtime()
        c.startActivity(Intent(c, PlayerActivity::class.java).putExtra("index", idx)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /**
     * Releases the player and clears the state before removing the view, so a removal error leaves
     * nothing behind.
     */
    private fun removeNow() {
        main.removeCallbacks(timeout)
        player?.release(); player = null
        val v = root; val h = host
        root = null; host = null; cam = null; openedFull = false
        if (showing) app?.let { BackgroundPause.stop(it) }
        showing = false
        if (v != null) try {
            if (h != null) (v.parent as? ViewGroup)?.removeView(v)
            else (v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v)
        } catch (_: Exception) { }
    }
}
