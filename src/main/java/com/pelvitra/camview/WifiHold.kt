package com.pelvitra.camview

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Verrou Wi-Fi haute performance pris pendant l'affichage du flux, relâché quand plus
 * aucun affichage ne le demande (compteur d'utilisateurs). Toute erreur est ignorée :
 * rien d'autre ne dépend de ce verrou.
 */
object WifiHold {
    private var lock: WifiManager.WifiLock? = null
    private var count = 0
    /**
     * The message is logged only once per process.
     */
    private var logged = false

    @Synchronized
    fun acquire(ctx: Context) {
        // The count is incremented even if creating the lock fails, so release calls stay
        // balanced.
        count++
        if (lock == null) {
            try {
                val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
                // LOW_LATENCY n'existe qu'à partir de l'API 29.
                lock = wm.createWifiLock(
                    if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "camview:video"
                ).apply { setReferenceCounted(false) }
            } catch (_: Throwable) { return }
        }
        runCatching {
            val l = lock ?: return
            if (!l.isHeld) {
                l.acquire()
                if (!logged) { logged = true; Diag.log("Wi-Fi : verrou haute performance pris pendant l'affichage") }
            }
        }
    }

    @Synchronized
    fun release() {
        // An extra release leaves the count at 0 instead of going negative.
        count = (count - 1).coerceAtLeast(0)
        if (count == 0) runCatching { lock?.takeIf { it.isHeld }?.release() }
    }
}
