package com.pelvitra.camview.cap

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DecoderApi23
import com.pelvitra.camview.DecoderBudget
import com.pelvitra.camview.Diag
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profil de la tablette. Ce fichier répond à deux questions :
 *
 * 1. Que sait-on de la box (RAM, SoC, codec et résolutions tenues) ?
 * 2. Combien de vidéos HD cette box peut-elle afficher ensemble ?
 *
 * Pour (2), une estimation est calculée à partir du débit de décodage
 * (pixels/seconde) annoncé par chaque codec et de la RAM ; le résultat d'un
 * test réel, quand il existe, est enregistré dans les préférences.
 */
object BoxCaps {

    /** Fréquence des caméras. */
    const val FPS = 25

    /** On n'exige pas 100 % du débit annoncé : seulement 70 %. */
    private const val MARGIN = 0.70

    /** Une sous-vidéo : 704 × 576 pixels. */
    private const val SUB_PX = 704L * 576L

    /** Grille de résolutions proposées. */
    class Res(val mp: Int, val label: String, val w: Int, val h: Int) {
        val px: Long get() = w.toLong() * h
    }

    val RESOLUTIONS = listOf(
        Res(2, "2 MP · 1080p", 1920, 1080),
        Res(3, "3 MP", 2304, 1296),
        Res(4, "4 MP · 2K", 2560, 1440),
        Res(5, "5 MP", 2592, 1944),
        Res(6, "6 MP", 3072, 2048),
        Res(7, "7 MP", 3264, 2176),
        Res(8, "8 MP · 4K", 3840, 2160),
    )

    class Codec(
        val mime: String,
        /** Nom système du décodeur retenu (diagnostic). */
        val name: String,
        /** Plus grandes largeur et hauteur supportées, en pixels. */
        val maxW: Int,
        val maxH: Int,
        /** Débit de décodage annoncé, en pixels par seconde. */
        val pxRate: Long,
        /** fps maximal annoncé à chaque résolution de la grille, clé
         *  « LxH » (0 = non gérée). */
        val sizes: Map<String, Double>,
    ) {
        // Only grid sizes plus 720p have keys; any other size reads as 0.
        fun fpsAt(w: Int, h: Int): Double = sizes["${w}x${h}"] ?: 0.0
    }

    class Info(
        val soc: String,
        val model: String,
        val android: String,
        val ramMb: Int,
        val freeMb: Int,
        val lowRam: Boolean,
        val h264: Codec?,
        val h265: Codec?,
        /** Nombre de décodeurs pouvant fonctionner ENSEMBLE ; 0 = inconnu. */
        val instances: Int,
    )

    /**
     * Two first calls at once may each build an Info; the last write stays.
     */
    @Volatile
    private var cached: Info? = null

    /** Nombre de décodeurs matériels simultanés imposé pour les essais ;
     *  null en fonctionnement normal. Quand il est renseigné, il remplace
     *  la valeur lue sur l'appareil. */
    @JvmStatic
    var testInstances: Int? = null

    @JvmStatic
    var testSmall: Boolean? = null

    fun info(ctx: Context): Info {
        val c = cached
        // The first call fixes everything except free RAM. Setting testInstances after that call
        // has no effect, because instances comes from the cache.
        if (c != null) return copyFree(c, ctx)

        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }

        // A non-null testInstances wins. Below API 23, or if the query throws, instances is 0
        // (unknown).
        val inst = testInstances ?: if (android.os.Build.VERSION.SDK_INT >= 23) {
            try { DecoderApi23.maxInstances() } catch (e: Throwable) { 0 }
        } else 0

        val info = Info(
            soc = soc(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            android = "Android ${Build.VERSION.RELEASE}",
            ramMb = (mem.totalMem / (1024 * 1024)).toInt(),
            freeMb = (mem.availMem / (1024 * 1024)).toInt(),
            lowRam = am.isLowRamDevice,
            h264 = codec("video/avc"),
            h265 = codec("video/hevc"),
            instances = inst,
        )
        cached = info
        Diag.log("Capacité : ${info.soc} · RAM ${info.ramMb} Mo · H.264 ${info.h264?.pxRate?.div(1_000_000)} Mpx/s · H.265 ${info.h265?.pxRate?.div(1_000_000)} Mpx/s · décodeurs $inst")
        return info
    }

    /** Relit la RAM LIBRE à chaque appel. RAM totale, SoC et codecs, eux,
     *  ne changent pas : ils restent en mémoire. */
    private fun copyFree(c: Info, ctx: Context): Info {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return Info(
            c.soc, c.model, c.android, c.ramMb,
            (mem.availMem / (1024 * 1024)).toInt(),
            c.lowRam, c.h264, c.h265, c.instances,
        )
    }

    private fun soc(): String {
        // Read by reflection because these fields do not exist on older Android; a missing field
        // gives null.
        val model = runCatching {
            (Build::class.java.getField("SOC_MODEL").get(null) as? String)
        }.getOrNull()
        val maker = runCatching {
            (Build::class.java.getField("SOC_MANUFACTURER").get(null) as? String)
        }.getOrNull()
        // Maker comes before model. Blank and "unknown" values are dropped.
        val soc = listOfNotNull(maker, model).filter { it.isNotBlank() && it != "unknown" }.joinToString(" ")
        if (soc.isNotBlank()) return soc
        val board = Build.BOARD.orEmpty()
        val hardware = Build.HARDWARE.orEmpty()
        val fallback = listOf(hardware, board)
            .filter { it.isNotBlank() && it != "unknown" }
            .distinct()
            .joinToString(" · ")
        // When neither SoC nor hardware/board is usable, "?" is returned.
        return fallback.ifBlank { "?" }
    }

    /** Débit max + fps à chaque résolution de la grille, sur le MEILLEUR
     *  décodeur matériel pour ce format, d'après les capacités annoncées
     *  par le décodeur. */
    private fun codec(mime: String): Codec? {
        // Any failure while listing codecs yields null, which mainCount turns into 0.
        return runCatching {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            var best: Codec? = null
            for (ci in list.codecInfos) {
                if (ci.isEncoder) continue
                if (ci.supportedTypes.none { it.equals(mime, true) }) continue
                val n = ci.name
                // Software decoders are skipped, and so are secure variants below, so only
                // hardware decoders are ranked.
                if (n.startsWith("OMX.google.") || n.startsWith("c2.android.")) continue
                if (n.contains(".sw.", true) || n.endsWith(".secure")) continue

                val vc = try {
                    ci.getCapabilitiesForType(mime).videoCapabilities
                } catch (e: Exception) {
                    null
                } ?: continue

                // Capacité annoncée à chaque résolution de la grille,
                // plus 720p.
                val sizes = HashMap<String, Double>()
                var rate = 0L
                // 720p is added only to fill sizes; its mp and label are never read.
                for (r in RESOLUTIONS + Res(0, "", 1280, 720)) {
                    val fps = fpsFor(vc, r.w, r.h)
                    sizes["${r.w}x${r.h}"] = fps
                    // fps is capped at 120 so a very high rate at a small size cannot dominate.
                    // The codec's rate is its best px/s over all sizes.
                    if (fps > 0) rate = maxOf(rate, (r.px * minOf(fps, 120.0)).toLong())
                }

                val c = Codec(mime, n, vc.supportedWidths.upper, vc.supportedHeights.upper, rate, sizes)
                // The highest rate wins; on a tie the first decoder listed is kept.
                if (best == null || c.pxRate > best!!.pxRate) best = c
            }
            best
        }.getOrNull()
    }

    private fun fpsFor(vc: MediaCodecInfo.VideoCapabilities, w: Int, h: Int): Double = try {
        if (!vc.isSizeSupported(w, h)) 0.0 else vc.getSupportedFrameRatesFor(w, h).upper
    } catch (e: Exception) {
        0.0
    }

    private fun costMb(px: Long): Int {
        val yuv = px * 15 / 10  // 1,5 octet par pixel (YUV 4:2:0)
        // Ten YUV frames plus 30 MB. For 1080p: 3,110,400 bytes × 10 is 29 MB, plus 30 gives 59
        // MB.
        return (yuv * 10L / (1024 * 1024)).toInt() + 30
    }

    fun mainCount(i: Info, c: Codec?, r: Res): Int {
        if (c == null) return 0
        val fps = c.fpsAt(r.w, r.h)
        // Sizes announced below 15 fps count as unusable. This includes unsupported sizes, which
        // read as 0.
        if (fps < 15.0) return 0

        // Whole streams the announced rate can feed at FPS, using only 70 % of it. For example,
        // 1080p at 120 fps gives a rate of 248,832,000 px/s; × 0.70 / (2,073,600 × 25) = 3.36, so
        // 3.
        val fromRate = (c.pxRate * MARGIN / (r.px * FPS)).toInt()
        // One decoder is held back from the count. Values outside 2..64 are ignored and the rate
        // alone decides; this includes 0 (unknown) and 1.
        val ramOk = if (i.instances in 2..64) minOf(i.instances - 1, fromRate) else fromRate
        // Uses free RAM or a quarter of total RAM, whichever is larger, minus 220 MB. For example,
        // 1000 MB free at 1080p gives (1000 − 220) / 59 = 13.
        val byRam = (maxOf(i.freeMb, i.ramMb / 4) - 220) / costMb(r.px)

        // The result is never above 16. When the codec reaches FPS at this size, the result is at
        // least 1 even if rate or RAM say 0. Between 15 and 25 fps it may be 0.
        return minOf(ramOk, maxOf(byRam, 1)).coerceIn(if (fps >= FPS.toDouble()) 1 else 0, 16)
    }

    fun subEstimate(ctx: Context): Int = DecoderBudget.autoValue(ctx)

    // ---------- Résultat du test (mémoire persistante) ----------

    class Measured(
        val at: Long,
        /** Nombre de sous-vidéos affichées ensemble mesuré sur la tablette. */
        val sub: Int,
        /** Aucune limite trouvée avant de manquer de caméras. */
        val subCapped: Boolean,
        val main: Int,
        val mainLabel: String,
        val mainOk: Boolean,
        val camSig: String,
        /** Pourquoi le décodage s'est arrêté, vide sinon. */
        val subStop: String = "",
        val mainStop: String = "",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("capacity", Context.MODE_PRIVATE)

    fun measured(ctx: Context): Measured? {
        val p = prefs(ctx)
        // An "at" of 0 means no test, so a result saved with at = 0 reads back as absent.
        if (p.getLong("at", 0) == 0L) return null
        return Measured(
            p.getLong("at", 0), p.getInt("sub", 0), p.getBoolean("subCapped", false),
            p.getInt("main", 0), p.getString("mainLabel", "") ?: "",
            p.getBoolean("mainOk", true), p.getString("sig", "") ?: "",
            p.getString("subStop", "") ?: "", p.getString("mainStop", "") ?: "",
        )
    }

    fun saveMeasured(ctx: Context, m: Measured) {
        prefs(ctx).edit()
            .putLong("at", m.at).putInt("sub", m.sub).putBoolean("subCapped", m.subCapped)
            .putInt("main", m.main).putString("mainLabel", m.mainLabel)
            .putBoolean("mainOk", m.mainOk).putString("sig", m.camSig)
            .putString("subStop", m.subStop).putString("mainStop", m.mainStop)
            .putStringSet("keys", camKeys(ctx)).apply()
        Diag.log("Capacité vérifiée : ${m.sub} vidéos légères${if (m.subCapped) " (toutes les caméras)" else ""}${if (m.subStop.isNotEmpty()) " — arrêt : ${m.subStop}" else ""}, ${m.main} en HD (${m.mainLabel})${if (m.mainStop.isNotEmpty()) " — arrêt : ${m.mainStop}" else ""}")
    }

    // ---------- Mode et choix modestes ----------

    /** Auto ou manuel. Par défaut : auto. */
    fun autoMode(ctx: Context): Boolean =
        prefs(ctx).getBoolean("auto", true)

    fun setAutoMode(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("auto", on).apply()
    }

    /** Limite d'affichage SIMULTANÉ (0 = aucune, par défaut). */
    fun maxView(ctx: Context): Int =
        prefs(ctx).getInt("maxView", 0)

    fun setMaxView(ctx: Context, n: Int) {
        prefs(ctx).edit().putInt("maxView", n).apply()
    }

    /** Signature du parc caméras dont l'alerte a été écartée. */
    fun dismissedSig(ctx: Context): String =
        prefs(ctx).getString("dismissed", "") ?: ""

    fun setDismissed(ctx: Context, sig: String) {
        prefs(ctx).edit().putString("dismissed", sig).apply()
    }

    /**
     * Keys are sorted so the signature does not depend on camera order.
     */
    fun camSig(ctx: Context): String = camKeys(ctx).sorted().joinToString(",").hashCode().toString()

    private fun camKeys(ctx: Context): Set<String> =
        CameraStore.active(ctx).map { "${it.id}|${it.host}|${it.channel}" }.toSet()

    /** Le test a-t-il besoin d'être (re)fait ?
     *  - jamais fait ;
     *  - ou de NOUVELLES caméras sont apparues depuis le dernier test
     *    (sans liste enregistrée, on compare la signature du parc).
     *  Des caméras retirées ne demandent pas de nouveau test. */
    fun needsTest(ctx: Context): Boolean {
        val now = camKeys(ctx)
        // With no active camera, no test is asked for, even if none was ever run.
        if (now.isEmpty()) return false
        val m = measured(ctx) ?: return true
        val stored = prefs(ctx).getStringSet("keys", null)
        // Without a stored key set, any change in the signature counts, removals included.
        if (stored == null) return m.camSig != camSig(ctx)
        // Only keys absent from the stored set trigger a new test.
        return !stored.containsAll(now)
    }

    /**
     * Combien de caméras afficher ensemble d'après le test : 0 quand aucun
     * test n'existe ou quand aucune limite n'a été trouvée.
     */
    fun liveLimit(ctx: Context): Int {
        val m = measured(ctx) ?: return 0
        // subCapped means no limit was reached, so 0 (no limit) is returned.
        return if (!m.subCapped) m.sub else 0
    }

    // ---------- JSON ----------

    fun json(ctx: Context): JSONObject {
        val i = info(ctx)
        val rows = JSONArray()
        for (r in RESOLUTIONS) {
            rows.put(
                JSONObject()
                    .put("mp", r.mp).put("label", r.label).put("w", r.w).put("h", r.h)
                    .put("h265", mainCount(i, i.h265, r))
                    .put("h264", mainCount(i, i.h264, r))
            )
        }
        val m = measured(ctx)
        return JSONObject()
            .put("soc", i.soc)
            .put("model", i.model)
            .put("android", i.android)
            .put("ramMb", i.ramMb)
            .put("freeMb", i.freeMb)
            .put("lowRam", i.lowRam)
            .put("instances", i.instances)
            .put("h264", i.h264?.let { c ->
                JSONObject().put("name", c.name).put("maxW", c.maxW).put("maxH", c.maxH).put("rate", c.pxRate)
            } ?: JSONObject.NULL)
            .put("h265", i.h265?.let { c ->
                JSONObject().put("name", c.name).put("maxW", c.maxW).put("maxH", c.maxH).put("rate", c.pxRate)
            } ?: JSONObject.NULL)
            .put("margin", MARGIN)
            .put("fps", FPS)
            .put("subPx", SUB_PX)
            .put("rows", rows)
            .put("subEstimate", subEstimate(ctx))
            .put("measured", m?.let {
                // upToDate compares signatures, so removed cameras also mark the result as out of
                // date, unlike needsTest.
                JSONObject().put("at", it.at).put("sub", it.sub)
                    .put("subCapped", it.subCapped).put("main", it.main)
                    .put("mainLabel", it.mainLabel).put("mainOk", it.mainOk)
                    .put("upToDate", it.camSig == camSig(ctx))
            } ?: JSONObject.NULL)
            .put("auto", autoMode(ctx))
            .put("maxView", maxView(ctx))
            .put("cameras", CameraStore.active(ctx).size)
    }
}
