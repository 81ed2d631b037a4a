/*
 * Flips the stored home TV wall flag, logs and toasts the new state, then rebuilds the home screen
 * with header icon 1 marked for focus.
 */
package com.pelvitra.camview

import android.widget.Toast
import com.pelvitra.camview.tv.TvStore

class HeaderWallToggle(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        val on = !TvStore.wallEnabled(activity)
        TvStore.setWall(activity, on)
        if (on) {
            // Réactivation : on efface l'état enregistré dans "home_small".
            activity.getSharedPreferences("home_small", 0).edit().remove("ok").remove("trying").apply()
        }
        Diag.log("Accueil : TV ${if (on) "activée" else "désactivée"} (bouton du haut)")
        // Only the toast text goes through L.t; the log line stays untranslated.
        Toast.makeText(activity,
            L.t(if (on) "TV sur l'accueil : activée" else "TV sur l'accueil : désactivée"),
            Toast.LENGTH_SHORT).show()
        // Set before build(), so the value is already in place when the screen is rebuilt.
        activity.focusHeaderIcon = 1
        activity.build()
    }
}
