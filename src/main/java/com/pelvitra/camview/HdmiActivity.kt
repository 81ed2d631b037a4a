/*
 * Shows a TV or HDMI passthrough input full screen, using a TvView tuned from the input ID in the
 * intent, with a status message on top until video arrives. Tuning is asynchronous, so the
 * TvInputCallback updates the message and the log. A refused connection or a throwing tune hands
 * the input to TvInputs.openSystem through fallback, which runs once and finishes the activity.
 * OK, Enter or Menu offers a choice between toggling the wall and the system app. onStop resets
 * the session and finishes, unless the alert player opened less than 4 s before; heldForAlert then
 * makes onRestart retune the same input.
 */
package com.pelvitra.camview

import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.pelvitra.camview.events.AlertOverlay

/**
 * Affiche dans GraviCam l'image d'une entrée TV / HDMI via un TvView,
 * à partir du seul ID de l'entrée.
 *
 * Si le TvView refuse, on bascule sur l'appli TV du système.
 */
class HdmiActivity : BaseActivity() {

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_LABEL = "label"
    }

    private lateinit var msg: TextView
    private var tv: TvView? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by onVideoAvailable and cleared before a retune; the 5 s check reads it.
     */
    private var gotVideo = false
    /**
     * Guards fallback so the system app opens at most once, even when a failed connection and a
     * menu choice both call it; onStop also skips its own handling once it is set.
     */
    private var fellBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(EXTRA_ID)
        // With no input ID there is nothing to tune, so the activity closes before building any
        // view.
        if (id == null) {
            finish(); return
        }
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "HDMI"

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        msg = TextView(this).apply {
            setTextColor(0xFFC7C7CC.toInt())
            textSize = 20f
            gravity = Gravity.CENTER
            text = "$label\n${L.t("Connexion à l'entrée…")}"
        }
        this.tv = TvView(this)
        // Ordre voulu : le TvView dessous, le message au-dessus.
        root.addView(tv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(msg, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Aide OK / RETOUR en bas de l'écran (disparaît après 6 s).
        val hint = TextView(this).apply {
            text = L.t("OK : afficher dans la mosaïque / appli TV · RETOUR : GraviCam")
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            setPadding(24, 10, 24, 10)
            setBackgroundColor(0xB0000000.toInt())
        }
        root.addView(hint, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 40 })
        handler.postDelayed({ hint.visibility = View.GONE }, 6000)
        setContentView(root)

        // The callback is registered before tune so the events from that tune reach it.
        tv!!.setCallback(object : TvView.TvInputCallback() {
            override fun onConnectionFailed(inputId: String) {
                Diag.log("Entrée « $label » : connexion refusée par la TV")
                // A refused connection always hands the input to the system app and closes this
                // screen.
                fallback(id, label)
            }
            // A disconnect is only logged; the on-screen message is not changed.
            override fun onDisconnected(inputId: String) {
                Diag.log("Entrée « $label » : déconnectée")
            }
            override fun onVideoAvailable(inputId: String) {
                gotVideo = true
                // Clearing and hiding the overlay message reveals the video in the TvView beneath
                // it.
                msg.text = ""
                msg.visibility = View.GONE
                Diag.log("Entrée « $label » : image affichée dans GraviCam")
            }
            override fun onVideoUnavailable(inputId: String, reason: Int) {
                // This mapping only labels the log line. The on-screen text below groups codes
                // differently: 5 shows no signal, 0 to 3 keep the connecting text, and every other
                // code shows no image. For example, reason 4 logs "audio seulement" and shows "Pas
                // d'image sur cette entrée".
                val r = when (reason) {
                    1 -> "réglage"
                    2 -> "changement"
                    3 -> "mise en mémoire"
                    4 -> "audio seulement"
                    5 -> "pas de signal"
                    6 -> "pas de ressource"
                    else -> "raison $reason"
                }
                Diag.log("Entrée « $label » : pas d'image ($r)")
                msg.text = "$label\n" + L.t(when (reason) {
                    5 -> "Pas de signal sur cette entrée"
                    in 0..3 -> "Connexion à l'entrée…"
                    else -> "Pas d'image sur cette entrée"
                })
            }
            override fun onVideoSizeChanged(inputId: String, width: Int, height: Int) {
                Diag.log("Entrée « $label » : image ${width}×${height}")
            }
        })

        try {
            // Le tuning est asynchrone : le verdict arrive dans les callbacks.
            tv!!.tune(id, TvContract.buildChannelUriForPassthroughInput(id))
            // Only the part after the last '/' of the ID is logged, so "x/y/HW5" appears as "HW5".
            Diag.log("Entrée « $label » [${id.substringAfterLast('/')}] : affichage dans GraviCam demandé")
        } catch (e: Throwable) {
            Diag.log("Entrée « $label » : affichage dans GraviCam impossible (${e.javaClass.simpleName})")
            fallback(id, label)
            return
        }

        // Filet de sécurité informatif seulement : on consigne, sans basculer.
        handler.postDelayed({
            if (!gotVideo && !isFinishing) {
                Diag.log("Entrée « $label » : aucune image en 5 s dans GraviCam")
            }
        }, 5000)
    }

    private fun fallback(id: String, label: String) {
        // This makes fallback idempotent, and it does nothing once finish has been requested.
        if (fellBack || isFinishing) return
        fellBack = true
        TvInputs.openSystem(this, TvInputs.Hdmi(id, label, true))
        finish()
    }

    /** OK/Entrée/Menu → choix : mosaïque ou appli TV. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_MENU) {
            val id = intent.getStringExtra(EXTRA_ID) ?: return true
            val label = intent.getStringExtra(EXTRA_LABEL) ?: "HDMI"
            // The wall stores a single input ID. Choice 0 clears it when it holds this input and
            // otherwise replaces it with this ID.
            val inWall = CameraStore.hdmiWall(this) == id
            Ui.choose(this, label, arrayOf(
                L.t(if (inWall) "Retirer de la mosaïque" else "Afficher dans la mosaïque"),
                L.t("Ouvrir avec l'appli TV")
            )) { which ->
                when (which) {
                    0 -> {
                        CameraStore.setHdmiWall(this, if (inWall) null else id)
                        Diag.log("Case TV : source « $label » ${if (inWall) "retirée" else "mise"} dans la mosaïque")
                        // When adding, CLEAR_TOP with SINGLE_TOP brings the existing MainActivity
                        // forward instead of stacking a new one. When removing, the activity just
                        // finishes.
                        if (!inWall) startActivity(Intent(this, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }
                    1 -> fallback(id, label)
                }
            }
            // Returning true consumes the key even when the ID is missing, so these keys never
            // reach the default handling.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // À l'arrêt, on coupe la session. Si la caméra d'alerte vient de s'ouvrir
    // par-dessus, l'activité reste vivante et onRestart retune l'entrée.
    private var heldForAlert = false

    // Entrée à l'écran : les alertes le savent (TvState) et coupent son son si réglé.
    override fun onStart() {
        super.onStart()
        TvState.onScreen = true
        TvState.alertMute = { m -> tv?.setStreamVolume(if (m) 0f else 1f) }
    }

    override fun onStop() {
        super.onStop()
        TvState.onScreen = false
        TvState.alertMute = null
        // reset tears down the TV session on every stop. Any exception is swallowed so the rest of
        // onStop still runs.
        try { tv?.reset() } catch (_: Throwable) {}
        if (!isFinishing && !fellBack) {
            // Example: the alert player opened at 10 000 ms. A stop at 12 500 ms gives a gap of 2
            // 500 < 4 000, so the activity is held. A stop at 15 000 ms gives 5 000, so it
            // finishes.
            if (SystemClock.elapsedRealtime() - AlertOverlay.playerOpenedAt < 4000) {
                heldForAlert = true
                Diag.log("Entrée « ${intent.getStringExtra(EXTRA_LABEL) ?: "HDMI"} » : gardée derrière la caméra d'alerte (RETOUR y revient)")
            } else {
                finish()
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Only a stop that was held for the alert leads to a retune; any other restart leaves the
        // activity as it is.
        if (!heldForAlert) return
        heldForAlert = false
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "HDMI"
        // Resetting gotVideo and showing the connecting message again lets the callbacks behave as
        // on the first tune. The 5 s log check is not scheduled again.
        gotVideo = false
        msg.visibility = View.VISIBLE
        msg.text = "$label\n" + L.t("Connexion à l'entrée…")
        try {
            tv?.tune(id, TvContract.buildChannelUriForPassthroughInput(id))
            Diag.log("Entrée « $label » : retour après la caméra d'alerte, image redemandée")
        } catch (e: Throwable) {
            Diag.log("Entrée « $label » : retour impossible (${e.javaClass.simpleName})")
            fallback(id, label)
        }
    }
}
