package com.pelvitra.camview

import android.content.Context
import android.os.SystemClock

/** Décide si l'accès TV est ouvert : toujours quand la règle n'est pas appliquée,
 *  sinon dès qu'au moins une caméra réelle (non démo) est enregistrée. */
object TvGate {
    @JvmStatic
    @Volatile var enforced: Boolean = true

    @Volatile private var cached: Boolean? = null
    @Volatile private var cachedAt = 0L

    /** Vrai si l'accès TV est autorisé. Résultat gardé 2 s ; lit la liste des
     *  caméras (I/O) : ne pas appeler depuis le thread UI. En cas d'erreur de
     *  lecture, l'accès reste ouvert. */
    fun ok(ctx: Context): Boolean {
        if (!enforced) return true
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes neither extend nor cut the 2 s
        // window.
        cached?.let { if (now - cachedAt < 2_000L) return it }
        // A failure to load the camera list counts as access allowed.
        val value = runCatching { CameraStore.load(ctx).any { !DemoCam.isDemo(it) } }.getOrDefault(true)
        cached = value; cachedAt = now
        return value
    }

    /** Oublie le résultat en cache. */
    fun invalidate() { cached = null }
}
