package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.License
import com.pelvitra.camview.lic.Premium
import com.pelvitra.camview.web.WebHost

/**
 * Parent commun des écrans : contexte normalisé, verrou Wi-Fi, contrôle de licence,
 * gestion de la mémoire et des touches.
 */
open class BaseActivity : Activity() {

    // Vrai pour les écrans qui échappent au contrôle de licence.
    open val licenseFree: Boolean = false

    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so every screen reads resources through the
        // normalized context.
        super.attachBaseContext(ScreenInfo.normalize(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Diag is set up before super.onCreate, so it is ready for anything logged during
        // creation.
        Diag.init(this)
        // The player guard is installed before this screen starts, so that start is counted.
        PlayerGuard.install(application)
        super.onCreate(savedInstanceState)
        // WebHost is not started while CrashGuard.safe is set.
        if (!CrashGuard.safe) WebHost.ensure(this)
    }

    override fun onStart() {
        super.onStart()
        CrashGuard.visible(this, true)
        WifiHold.acquire(this)
        if (!licenseFree && Access.state(this).blocked) {
            if (!blockedLogged) {
                blockedLogged = true
                Diag.log("Licence : essai terminé, pas de licence → appli bloquée (code appareil ${License.deviceCode(this)})")
            }
            // CLEAR_TOP drops any screens above an existing licence screen; this screen then
            // closes.
            startActivity(Intent(this, LicenseActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        // Fin de l'essai ou du code d'un an : le mode Gratuit reste ouvert et l'écran de
        // licence est proposé une seule fois (drapeau dans les préférences "lic").
        if (!licenseFree && !CrashGuard.safe && !isFinishing) {
            if (Access.play) Premium.refresh(this)
            val sp = getSharedPreferences("lic", Context.MODE_PRIVATE)
            val freeNow = Access.state(this)
            // A free state that still holds a licence means a one-year code ended; without one,
            // the trial ended. Each case has its own one-time flag.
            val annual = freeNow.free && freeNow.license != null
            val key = if (annual) "endedNotice" else "freeNotice"
            // The flag is written before the launch, so the notice shows at most once per case;
            // the wizard never triggers it.
            if (freeNow.free && !sp.getBoolean(key, false) && this !is WizardActivity) {
                sp.edit().putBoolean(key, true).apply()
                val motif = if (annual) "code d'un an terminé (${freeNow.license?.endLabel()})" else "essai terminé"
                val voie = if (Access.play) "Premium" else "« Obtenir un code »"
                Diag.log("Licence : $motif → mode Gratuit (2 caméras) ; écran $voie proposé")
                startActivity(
                    Intent(this, LicenseActivity::class.java)
                        .putExtra("reason", if (annual) "year_end" else "trial_end")
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        CamPlayer.screenChanging()
    }

    override fun onStop() {
        super.onStop()
        CrashGuard.visible(this, false)
        // This release pairs with the acquire in onStart.
        WifiHold.release()
    }

    override fun onResume() {
        super.onResume()
        // Posting to the decor view defers Mesure.attach to a later pass of the main loop instead
        // of running it inside onResume.
        window?.decorView?.post { Mesure.attach(this) }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Niveaux élevés (≥ 60) ou mémoire critique (15) : purge complète ; dès 10 : partielle.
        if (level >= 60 || level == 15) Img.trimMemory(true)
        else if (level >= 10) Img.trimMemory(false)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Long presses are checked first; an event consumed there reaches nothing below.
        if (LongKeys.handle(this, event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_TV_INPUT) {
            // Touche d'entrée TV : sélecteur au relâchement ; consommée dès qu'il existe des entrées.
            if (event.action == KeyEvent.ACTION_UP && TvInputs.picker(this)) return true
            // When inputs exist, both down and up are consumed so the system never sees the key;
            // with none, it falls through.
            if (TvInputs.all(this).isNotEmpty()) return true
        }
        // Only the first down of a press is logged; repeats and up events are not.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            KeyLog.seen(event.keyCode)
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        // Le blocage n'est journalisé qu'une fois par processus.
        @Volatile private var blockedLogged = false
    }
}
