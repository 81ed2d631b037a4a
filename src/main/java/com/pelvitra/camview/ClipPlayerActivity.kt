package com.pelvitra.camview

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.rec.FilePlayer
import java.io.File

/** Lecture d'un clip d'alerte (extras "name", "title"). */
class ClipPlayerActivity : BaseActivity() {

    private lateinit var video: VideoTextureView
    private lateinit var msg: TextView
    private val handler = Handler(Looper.getMainLooper())
    private var file: File? = null
    private var surface: Surface? = null
    private var player: FilePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Écran maintenu allumé pendant la lecture.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        L.load(this)
        val name = intent.getStringExtra("name") ?: ""
        file = Clips.find(this, name)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Texture : l'étirement à compenser de certains décodeurs passe par sa matrice (marge).
        video = VideoTextureView(this).apply { forceTexture = true }
        root.addView(video, FrameLayout.LayoutParams(-1, -1))
        val d = resources.displayMetrics.density
        root.addView(TextView(this).apply {
            text = intent.getStringExtra("title") ?: name
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f); typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(6f, 0f, 2f, Color.BLACK)
            setPadding((32 * d).toInt(), (22 * d).toInt(), (32 * d).toInt(), 0)
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        msg = TextView(this).apply {
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f); gravity = Gravity.CENTER
            setShadowLayer(6f, 0f, 2f, Color.BLACK); visibility = View.GONE
        }
        root.addView(msg, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        setContentView(root)
        video.surfaceListener = object : VideoTextureView.SurfaceListener {
            override fun onSurfaceAvailable(s: Surface) { surface = s; start() }
            // The player is halted before the view releases the surface.
            override fun onSurfaceDestroyed(s: Surface): Boolean { player?.halt(); player = null; surface = null; return true }
        }
        if (file == null) {
            Diag.log("Vidéo d'événement introuvable : $name")
            showMsg(L.t("Vidéo introuvable (clé USB débranchée ?)"))
        }
    }

    override fun onStop() {
        // Only pauses; OK resumes.
        player?.paused = true
        super.onStop()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        player?.halt(); player = null
        super.onDestroy()
    }

    private fun start() {
        val f = file ?: return
        val s = surface ?: return
        player?.halt()
        msg.visibility = View.GONE
        // Callbacks are posted, and only the player still in place may act on the screen.
        lateinit var fp: FilePlayer
        fp = FilePlayer(f, s, 0L,
            { w, h, sk -> handler.post { video.setVideoSize(w, h); video.setBufferMargin(sk, 1f) } },
            { handler.post { if (player === fp) showMsg(L.t("Fin — OK pour revoir")) } },
            { handler.post { if (player === fp) showMsg(L.t("Lecture impossible sur cette box")) } })
        player = fp
        fp.start()
    }

    private fun showMsg(s: String) { msg.text = s; msg.visibility = View.VISIBLE }

    /** OK : pause / reprise, ou relecture depuis le début une fois le clip fini. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER &&
            keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return super.onKeyDown(keyCode, event)
        val p = player ?: return true
        when {
            p.error != null -> {}
            p.ended -> { p.seekUs = 0L; msg.visibility = View.GONE }
            else -> { p.paused = !p.paused; if (p.paused) showMsg(L.t("Pause")) else msg.visibility = View.GONE }
        }
        return true
    }
}
