package com.pelvitra.camview.profile

import android.content.Context
import com.pelvitra.camview.Diag

/**
 * Calibrage appris de la box, persisté : le plafond de décodeurs matériels au-delà duquel elle
 * s'est arrêtée sans message (0 = rien d'appris). Il ne fait que baisser les plafonds.
 */
object Learned {
    private const val PREFS = "learned"

    @Volatile var hwCap = 0
        private set

    /** Le moteur vidéo « auto » peut prendre la mosaïque GL : rien ne l'établit pour une box. */
    val glMosaic = false

    fun load(ctx: Context) {
        hwCap = prefs(ctx).getInt("hwCap", 0)
    }

    /** [n] borné par le plafond appris. */
    fun cap(n: Int): Int = if (hwCap in 1 until n) hwCap else n

    /**
     * Le lancement précédent s'est arrêté sans trace Java alors que [maxHwOpen] décodeurs
     * matériels étaient ouverts : le plafond appris devient un de moins (au moins 1).
     */
    @Synchronized
    fun afterSilentStop(ctx: Context, maxHwOpen: Int, announced: Int) {
        val cap = (maxHwOpen - 1).coerceAtLeast(1)
        if (hwCap in 1..cap) return
        hwCap = cap
        prefs(ctx).edit().putInt("hwCap", cap).apply()
        Diag.log("Plafond appris : $cap décodeur(s) matériel(s) au plus (arrêt brutal de la box à $maxHwOpen ouverts ; annoncés : $announced)")
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
