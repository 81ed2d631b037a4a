package com.pelvitra.camview

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.pelvitra.camview.cap.BoxCaps

/** Budget DÉCODEURS : nombre maximal de vidéos en direct simultanées, borné par
 *  les décodeurs disponibles et la mémoire libre. */
object DecoderBudget {

    /** Plafond de vidéos simultanées ; `held` = flux déjà ouverts, dont la mémoire
     *  compte comme disponible. Avec un plan d'affichage connu, le plafond part des
     *  décodeurs matériels, complétés par le logiciel selon la RAM libre. */
    fun max(ctx: Context, held: Int = 0): Int {
        if (com.pelvitra.camview.profile.DisplayPlan.exists(ctx)) {
            val c = com.pelvitra.camview.profile.DisplayPlan.capacity(ctx)
            // A hwTotal of 0 or less means no total is known, so the 576-line count is used.
            val hw = if (c.hwTotal > 0) c.hwTotal else c.hw576
            val mi = ActivityManager.MemoryInfo()
            @Suppress("DEPRECATION")
            (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
            // Streams already held are added back since their memory is counted as used. Example:
            // 1000 MB free, held 2: (1000 + 90 - 220) / 45 = 19.
            val mem = (((mi.availMem / 1048576).toInt() + held * UNIT_MB - RESERVE_MB) / UNIT_MB)
            // Software AVC decoders add to the hardware ones only as far as memory allows, and low
            // memory never cuts below the hardware count. The result stays in 1..64.
            return minOf(c.swAvc + hw, maxOf(hw, mem)).coerceIn(1, 64)
        }
        val setting = AppSettings.load(ctx).maxLive
        if (setting > 0) return setting
        val validated = BoxCaps.liveLimit(ctx)
        val c = BoxCaps.measured(ctx)
        // Plafond validé en priorité ; sinon l'autoValue, relevée au sous-plafond
        // mesuré quand la dernière mesure a été plafonnée.
        val ceiling = when {
            validated > 0 -> validated
            c?.subCapped == true && c.sub > 0 -> maxOf(c.sub, autoValue(ctx))
            else -> autoValue(ctx)
        }
        val mi = ActivityManager.MemoryInfo()
        @Suppress("DEPRECATION")
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        val memCeil = (((mi.availMem / 1048576).toInt() + held * UNIT_MB - RESERVE_MB) / UNIT_MB)
        // Sous pression RAM (signal système ou underPressure() récent), le
        // plafond est réduit d'un tiers.
        val pressure = mi.lowMemory || android.os.SystemClock.elapsedRealtime() < pressureUntil
        // Under pressure a ceiling of 9 drops to 6, and free memory can lower it further.
        val cap = minOf(ceiling, if (pressure) minOf(memCeil, ceiling * 2 / 3) else memCeil)
        val floor = if (validated in 1..1) 1 else 2 // plancher 1 seulement si le plafond validé est 1
        // Apart from that case the result is never below 2 and never above 16.
        return cap.coerceIn(floor, 16)
    }

    private const val UNIT_MB = 45   // coût d'un flux live (Mo)
    private const val RESERVE_MB = 220

    /**
     * Volatile so a write by underPressure() is seen by later max() calls on other threads.
     */
    @Volatile var pressureUntil = 0L
    /** Marque un épisode de pression RAM pour 5 min. */
    fun underPressure() {
        // Elapsed time since boot, so wall-clock changes do not shorten or extend the 300 000 ms
        // window.
        pressureUntil = android.os.SystemClock.elapsedRealtime() + 5 * 60 * 1000L
    }

    @Volatile private var auto = 0

    /** Nombre auto de vidéos simultanées, calculé une seule fois : selon la RAM
     *  totale, borné par les décodeurs annoncés, entre 2 et 16.
     */
    fun autoValue(ctx: Context): Int {
        // The value is cached after the first call, and 0 means not yet computed.
        if (auto > 0) return auto
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        @Suppress("DEPRECATION")
        am.getMemoryInfo(mi)
        val gb = mi.totalMem / 1_073_741_824.0
        // 4 si bas-RAM ou < 1,2 Go, 6 si < 2,5 Go, 9 sinon.
        val base = when {
            am.isLowRamDevice || gb < 1.2 -> 4
            gb < 2.5 -> 6
            else -> 9
        }
        // Plafond DUR : le nombre de décodeurs simultanés annoncé par le SoC (API 23+).
        val hwMax = if (Build.VERSION.SDK_INT >= 23) runCatching { DecoderApi23.maxInstances() }.getOrDefault(0) else 0
        // Seule une valeur plausible (2..64) est prise en compte, moins un décodeur.
        val cap = if (hwMax in 2..64) minOf(base, hwMax - 1) else base
        auto = cap.coerceIn(2, 16)
        Diag.log("Vidéos en direct simultanées (auto) : $auto — RAM ${"%.1f".format(gb)} Go")
        return auto
    }
}
