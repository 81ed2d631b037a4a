package com.pelvitra.camview

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.WindowManager
import kotlin.math.abs

/**
 * ÉCRAN. Deux choses distinctes :
 *
 *  1) Dimensions réelles : pixels de l'interface, résolution physique de sortie + densité.
 *  2) Interface adaptée (densité normalisée, [normalize]) : largeur de référence [UI_WIDTH_DP]
 *     en dp, quelle que soit la résolution réelle. À 1920 px → densité 320, à 3840 px → 640.
 */
object ScreenInfo {
    const val UI_WIDTH_DP = 960      // largeur d'interface de référence, en dp
    /**
     * Computed once per process; later calls ignore the context and any configuration change.
     */
    @Volatile private var cached: Info? = null

    class Info(
        val uiW: Int, val uiH: Int,    // dimensions interface (px)
        val outW: Int, val outH: Int,  // résolution réelle de sortie (px physiques)
        val densityDpi: Int            // densité (dpi)
    ) {
        /**
         * Based on the short side, e.g. 1920×1080 → 1080p, 1280×720 → 720p.
         */
        val cls: String get() = when {
            outH >= 2000 -> "4K"
            outH >= 1000 -> "1080p"
            outH >= 700 -> "720p"
            else -> "${outH}p"
        }
        override fun toString(): String =
            "interface ${uiW}×${uiH} px (${densityDpi} dpi), sortie TV ${outW}×${outH} ($cls)"
    }

    fun get(ctx: Context): Info {
        cached?.let { return it }
        val dm = ctx.resources.displayMetrics
        // Width is the long side whatever the orientation.
        val w = maxOf(dm.widthPixels, dm.heightPixels)
        val h = minOf(dm.widthPixels, dm.heightPixels)
        var outW = w
        var outH = h
        // Résolution physique réelle (API 23+), si disponible.
        val api = Build.VERSION.SDK_INT
        if (api >= 23) {
            try {
                val wm = ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                @Suppress("DEPRECATION")
                val d = wm.defaultDisplay
                ScreenApi23.physical(d)?.let { p ->
                    if (p[1] > 0) { outW = maxOf(p[0], p[1]); outH = minOf(p[0], p[1]) }
                }
            } catch (_: Throwable) {}
        }
        val info = Info(w, h, outW, outH, dm.densityDpi)
        cached = info
        Diag.log("Écran : $info")
        return info
    }

    /** Rapport entre la hauteur de sortie et la hauteur de l'interface. */
    fun outScale(ctx: Context): Float {
        val i = get(ctx)
        // Avoids division by zero, e.g. 2160 output over 1080 interface → 2.0.
        return i.outH.toFloat() / i.uiH.coerceAtLeast(1)
    }

    /**
     * Contexte à densité normalisée (largeur de référence [UI_WIDTH_DP] dp) et à l'échelle
     * de texte des réglages. Renvoie [base] si rien ne change.
     */
    fun normalize(base: Context): Context {
        val cfg = base.resources.configuration
        val dm = base.resources.displayMetrics
        val w = maxOf(dm.widthPixels, dm.heightPixels)
        if (w <= 0) return base
        val targetW = UI_WIDTH_DP
        // Example: 1920 px × 160 / 960 = 320 dpi, then clamped to 100..800.
        val targetDensity = (w * 160 / targetW).coerceIn(100, 800)
        val wanted = AppSettings.textScale(base)
        val newCfg = Configuration(cfg)
        var changed = false
        if (abs(cfg.fontScale - wanted) > 0.005f) { newCfg.fontScale = wanted; changed = true }
        // Differences up to 3% of the current density leave the density unchanged.
        if (abs(targetDensity - cfg.densityDpi) > cfg.densityDpi * 0.03) {
            newCfg.densityDpi = targetDensity
            // The dp sizes must follow the new density, e.g. 1920 × 160 / 320 = 960 dp.
            newCfg.screenWidthDp = w * 160 / targetDensity
            newCfg.screenHeightDp = minOf(dm.widthPixels, dm.heightPixels) * 160 / targetDensity
            // The smallest width is the short side in both orientations.
            newCfg.smallestScreenWidthDp = newCfg.screenHeightDp
            changed = true
        }
        return if (changed) base.createConfigurationContext(newCfg) else base
    }
}
