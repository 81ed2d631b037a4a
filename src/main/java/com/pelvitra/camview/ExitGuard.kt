package com.pelvitra.camview

import android.app.Activity
import android.widget.Toast

/**
 * Double appui sur RETOUR pour quitter : le PREMIER appui affiche un toast et
 * ne fait rien ; un SECOND appui dans la fenêtre quitte vraiment.
 */
object ExitGuard {
    private const val WINDOW_MS = 2500L
    private var lastPress = 0L

    /** true ⇒ second appui dans la fenêtre : on quitte pour de bon. */
    fun confirm(a: Activity): Boolean {
        val now = System.currentTimeMillis()
        // With lastPress at 0, the first press falls outside the window for any current wall-clock
        // time. Resetting to 0 after a confirm means a third press starts a new window.
        return if (now - lastPress < WINDOW_MS) {
            lastPress = 0L
            true
        } else {
            lastPress = now
            Toast.makeText(a, L.t("Appuyez encore sur RETOUR pour quitter"),
                Toast.LENGTH_SHORT).show()
            Diag.log("Retour : appuyez encore une fois pour quitter")
            false
        }
    }
}
