package com.pelvitra.camview.profile

import android.content.Context
import com.pelvitra.camview.Diag

/**
 * Caméras dont le flux principal est trop lourd pour cette box (décodeur, relecture) : c'est
 * mémorisé, le principal n'est plus tenté tant qu'il n'a pas été lu pour de bon. Propre à la
 * box : hors des sauvegardes de réglages. Appelé depuis plusieurs fils.
 */
object MainRefused {
    private const val PREFS = "main_refused"

    @Synchronized
    fun has(ctx: Context, camId: String): Boolean = prefs(ctx).contains(camId)

    /** [what] : ce qui a été refusé, ex. « H.265 » ou « H.264 3840×2160 ». */
    @Synchronized
    fun add(ctx: Context, camId: String, camName: String, what: String) {
        val p = prefs(ctx)
        if (p.getString(camId, null) == what) return
        p.edit().putString(camId, what).apply()
        Diag.log("$camName : flux principal refusé par cette box ($what) — noté, flux secondaire désormais")
    }

    /** Le flux principal a été lu pour de bon : le refus est oublié. */
    @Synchronized
    fun clear(ctx: Context, camId: String, camName: String) {
        val p = prefs(ctx)
        if (!p.contains(camId)) return
        p.edit().remove(camId).apply()
        Diag.log("$camName : flux principal lu par cette box — refus oublié")
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
