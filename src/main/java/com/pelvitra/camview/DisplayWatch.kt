/*
 * Logs the main display's state at first start, then writes display additions, removals and
 * main-display changes to the diagnostic journal through a listener on the main looper. describe
 * turns a Display into one line: resolution, refresh rate, power state and an optional HDR/SDR
 * ratio. The listener compares each new line for the default display with the last one and counts
 * only real differences. current reports that count together with the present state.
 */
package com.pelvitra.camview

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import java.util.Locale

/**
 * Suit la sortie HDMI : état au lancement, puis chronologie des ajouts, retraits et
 * changements de l'écran principal dans le journal de diagnostic.
 *
 * Lecture seule. Toute erreur est rattrapée.
 */
object DisplayWatch {
    @Volatile private var last = ""
    @Volatile var changes = 0; private set
    @Volatile private var started = false

    fun start(ctx: Context) {
        // Only the first call registers a listener. started is set before the try, so later calls
        // return at once even if that first registration failed.
        if (started) return
        started = true
        try {
            val dm = ctx.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            last = describe(dm.getDisplay(Display.DEFAULT_DISPLAY))
            Diag.log("Sortie HDMI au lancement : $last")
            dm.registerDisplayListener(object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(id: Int) {
                    Diag.log("Sortie HDMI : écran ajouté (n° $id) — branchement / réveil de la TV")
                }
                override fun onDisplayRemoved(id: Int) {
                    Diag.log("Sortie HDMI : écran retiré (n° $id) — câble, TV éteinte ou liaison perdue")
                }
                override fun onDisplayChanged(id: Int) {
                    // Only the default display is tracked. A notification whose description is
                    // unchanged is ignored and does not raise changes.
                    if (id != Display.DEFAULT_DISPLAY) return
                    // A failing lookup yields "?", which is still compared and logged like any
                    // other state.
                    val now = try { describe(dm.getDisplay(id)) } catch (_: Throwable) { "?" }
                    if (now == last) return
                    changes++
                    Diag.log("Sortie HDMI : changement « $last » → « $now »")
                    last = now
                }
            }, Handler(Looper.getMainLooper()))
        } catch (t: Throwable) {
            Diag.log("Sortie HDMI : écoute impossible (${t.javaClass.simpleName})")
        }
    }

    fun current(ctx: Context): String = try {
        val dm = ctx.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val d = describe(dm.getDisplay(Display.DEFAULT_DISPLAY))
        "$d · changements vus depuis le lancement : $changes"
    } catch (_: Throwable) { "?" }

    private fun describe(d: Display?): String {
        d ?: return "aucun écran"
        val state = when (d.state) {
            Display.STATE_ON -> "allumé"
            Display.STATE_OFF -> "éteint"
            Display.STATE_DOZE, Display.STATE_DOZE_SUSPEND -> "veille"
            else -> "état ${d.state}"
        }
        // The larger side comes first, so a 1080×1920 mode shows as 1920×1080. The rate is
        // formatted to two decimals and then trimmed: 59.94 stays 59.94, while 60.00 becomes 60.
        val res = if (Build.VERSION.SDK_INT >= 23) {
            // Mode physique en cours, donné en paysage.
            val m = d.mode
            "${maxOf(m.physicalWidth, m.physicalHeight)}×${minOf(m.physicalWidth, m.physicalHeight)}" +
                " à ${"%.2f".format(Locale.US, m.refreshRate).trimEnd('0').trimEnd('.')} Hz"
        } else {
            "${d.width}×${d.height} à ${d.getRefreshRate()} Hz"
        }
        // Rapport HDR/SDR, disponible à partir d'Android 14.
        val hdr = if (Build.VERSION.SDK_INT >= 34) {
            try {
                // A failure while reading the ratio counts as no ratio, and the suffix is left
                // out.
                if (d.isHdrSdrRatioAvailable) " · HDR/SDR ${"%.1f".format(d.hdrSdrRatio)}" else ""
            } catch (_: Throwable) { "" }
        } else ""
        return "$res · $state$hdr"
    }
}
