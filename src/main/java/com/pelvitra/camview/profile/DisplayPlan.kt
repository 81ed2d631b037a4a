package com.pelvitra.camview.profile

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import com.pelvitra.camview.CamPlayer
import com.pelvitra.camview.Camera
import com.pelvitra.camview.Diag
import com.pelvitra.camview.MosaicLayout
import com.pelvitra.camview.cap.BoxCaps
import com.pelvitra.camview.events.EventEngine
import java.util.Locale
import org.json.JSONObject

/**
 * Plan d'affichage : les flux mesurés de chaque caméra (sub/main, par cam id)
 * et la répartition d'une page entre décodage matériel et décodage logiciel,
 * d'après la capacité de la box.
 */
object DisplayPlan {

    /** Un flux mesuré, tel que mémorisé. */
    class Stream(val codec: String, val w: Int, val h: Int, val fps: Double,
                 val gopMs: Long, val mbps: Double) {
        val h265 get() = codec == "H.265"
        /**
         * Example load: 1920×1080 H.265 at 25 fps gives 2073600 / 405504 ≈ 5.11, times 1.6 ≈ 8.2
         * units.
         */
        val px get() = w.toLong() * h
        /** Charge en équivalents 704×576 à 25 fps (H.265 compte 60 % de plus). */
        val load get() = (px / (704.0 * 576.0)) * ((if (fps > 0) fps else 25.0) / 25.0) *
                (if (h265) 1.6 else 1.0)
        /**
         * The class depends on height only: 1080 counts as "1080p", 2160 as "4K", and 720 falls
         * into "576p".
         */
        fun resClass(): String = when { h >= 2000 -> "4K"; h >= 1000 -> "1080p"; else -> "576p" }
        fun json(): JSONObject = JSONObject().put("codec", codec).put("w", w).put("h", h)
            .put("fps", fps).put("gop", gopMs).put("mbps", mbps)

        companion object {
            fun of(r: StreamProbe.Result) = Stream(r.codec, r.w, r.h, r.fps, r.gopMs, r.mbps)
            // Missing fields read as 0, or NaN for doubles. A NaN fps fails fps > 0, so load and
            // swCost count it as 25 fps.
            fun from(o: JSONObject) = Stream(o.optString("codec"), o.optInt("w"),
                    o.optInt("h"), o.optDouble("fps"), o.optLong("gop"), o.optDouble("mbps"))
        }
    }

    class CamStreams(val sub: Stream?, val main: Stream?)

    /** Capacité de la box. hw576/hw1080/hw4k : nombre de décodeurs matériels
     *  simultanés par classe de résolution. hwAvc/hwHevc/hwTotal : plafonds
     *  par codec / tous codecs confondus ; 0 = non mesuré → on retombe sur
     *  hw576. mixRefused : jamais les deux codecs à la fois en matériel. */
    class Capacity(val hw576: Int, val hw1080: Int, val hw4k: Int, val swAvc: Int, val swHevc: Int,
                   val source: String,
                   val hwAvc: Int = 0, val hwHevc: Int = 0, val hwTotal: Int = 0,
                   val mixRefused: Boolean = false) {
        /**
         * 0 means not measured, so hw576 serves as the limit.
         */
        fun avcLimit(): Int = if (hwAvc > 0) hwAvc else hw576
        fun hevcLimit(): Int = if (hwHevc > 0) hwHevc else hw576
        fun totalLimit(): Int = if (hwTotal > 0) hwTotal else hw576
        fun hwFor(s: Stream): Int = when (s.resClass()) { "4K" -> hw4k; "1080p" -> hw1080; else -> hw576 }
        /** Part de la capacité logicielle que coûte ce flux (1.0 = la box entière). */
        fun swCost(s: Stream): Double {
            val per = if (s.h265) swHevc else swAvc
            // 9.0 is far above the 1.0001 threshold in page(), so any stream sent to software on
            // such a box makes the page not fit.
            if (per <= 0) return 9.0 // pas de capacité logicielle
            // Example: 1280×720 H.264 at 25 fps with swAvc = 2 gives (921600 / 405504) / 2 ≈ 1.14,
            // so it does not fit alone. The H.265 factor is not applied here, because swHevc
            // already counts H.265 streams.
            return (1.0 / per) * (s.px / (704.0 * 576.0)) * ((if (s.fps > 0) s.fps else 25.0) / 25.0)
        }
    }

    /** hardware / software : ids des caméras décodées en matériel / en
     *  logiciel. fits = la page tient (logiciel ≤ 100 %, enregistreurs dans
     *  leur limite). why = notes pour le diagnostic. */
    class Page(val hardware: Set<String>, val software: Set<String>,
               val fits: Boolean, val why: String)

    /** Une caméra de la page : main = flux principal demandé, stream = le flux retenu. */
    class Slot(val cam: Camera, val main: Boolean, val stream: Stream)

    /** Verdict d'une vue : viable, sinon pourquoi. */
    class Verdict(val layout: MosaicLayout, val ok: Boolean, val why: String)

    private const val KEY = "done"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("displayplan", Context.MODE_PRIVATE)

    fun saveProbe(ctx: Context, camId: String, sub: StreamProbe.Result?, main: StreamProbe.Result?) {
        val o = JSONObject()
        // Streams that failed are not stored. If both failed, "{}" overwrites the earlier probe.
        if (sub != null && sub.ok) o.put("sub", Stream.of(sub).json())
        if (main != null && main.ok) o.put("main", Stream.of(main).json())
        prefs(ctx).edit().putString("cam:$camId", o.toString()).apply()
    }

    fun streams(ctx: Context, camId: String): CamStreams? {
        // An unreadable entry gives null, the same as a camera never probed.
        return try {
            prefs(ctx).getString("cam:$camId", null)?.let {
                val o = JSONObject(it)
                CamStreams(o.optJSONObject("sub")?.let(Stream::from),
                        o.optJSONObject("main")?.let(Stream::from))
            }
        } catch (e: Exception) { null }
    }

    fun exists(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)

    // ---------- limite honnête de l'enregistreur ----------

    /** Limite de flux mesurée pour cet enregistreur (0 = pas encore de mesure). */
    fun hostLimit(ctx: Context, host: String): Int = prefs(ctx).getInt("hostlimit:$host", 0)

    /** Mémorise le PLUS PETIT palier jamais mesuré pour cet hôte ; ne remonte jamais. */
    fun setHostLimit(ctx: Context, host: String, n: Int) {
        val cur = hostLimit(ctx, host)
        // Zero or negative values are ignored. The stored limit can only go down.
        if (n > 0 && (cur == 0 || n < cur))
            prefs(ctx).edit().putInt("hostlimit:$host", n).apply()
    }

    fun hostLimits(ctx: Context): Map<String, Int> =
        prefs(ctx).all.filterKeys { it.startsWith("hostlimit:") }
            .mapNotNull { (k, v) -> (v as? Int)?.let { k.removePrefix("hostlimit:") to it } }.toMap()

    /** Mémorise les limites d'enregistreur signalées par CamPlayer. */
    fun watchHosts(ctx: Context) {
        // The application context keeps the static callback from holding on to an Activity.
        val app = ctx.applicationContext
        CamPlayer.onHostLimit = { host, frames -> setHostLimit(app, host, frames) }
    }

    // ---------- capacité de la box ----------

    @JvmStatic @Volatile var testTotalMb = 0L   // injecté par le test : simule la RAM d'un modèle de box

    /** RAM totale de la box (Mo). */
    fun totalMb(ctx: Context): Long {
        if (testTotalMb > 0) return testTotalMb
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val mi = android.app.ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // If the lookup fails, 4096 MB is assumed, so the box does not count as small.
            mi.totalMem / (1024 * 1024)
        } catch (_: Throwable) { 4096 }
    }

    /** Petite RAM (< 2 Go). */
    fun smallBox(ctx: Context): Boolean = totalMb(ctx) < 2048

    /** Décodeurs « serrés » : petite RAM, ou box où le banc a refusé le
     *  mélange H.264+H.265. */
    fun tightDecoders(ctx: Context): Boolean =
            smallBox(ctx) || (BoxProfile.load(ctx)?.let { it.mixRefused() } == true)

    /** Capacité courante : la mesure du banc d'essai, SINON le nombre ANNONCÉ
     *  par les décodeurs (BoxBench.announced). */
    fun capacity(ctx: Context): Capacity {
        // This refreshes hostLimitsCache as a side effect, and page() reads only that cache, so
        // page() called before any capacity() call sees empty or stale recorder limits.
        hostLimitsCache = hostLimits(ctx)
        val profile = BoxProfile.load(ctx)
        // An announced count outside 1..64 is treated as 4.
        val ann = BoxBench.announced().let { if (it in 1..64) it else 4 }
        // Plafond appris : borne toutes les séries matérielles.
        val crash = Learned.hwCap
        // Without a bench profile: 4K gets at most 1 decoder, and software gets 2 H.264 and 1
        // H.265. A learned cap only lowers a count: cap 3 on 6 gives 3, while cap 0 or cap ≥ 6
        // keeps 6.
        if (profile == null) return Capacity(
            lcap(crash, ann), lcap(crash, ann), lcap(crash, 1), 2, 1,
            "décodeurs annoncés (pas de banc d'essai)" +
                    if (crash in 1 until ann) " · plafond appris $crash" else "")
        val baseHw = listOfNotNull(measuredCount(profile, "hw_hevc_576p"),
                measuredCount(profile, "hw_avc_576p")).maxOrNull() ?: ann
        val hw1080 = pickCount(profile, "hw_hevc_1080p", "hw_avc_1080p", baseHw)
        // The fallback is 0 when baseHw is 0, otherwise 1.
        val hw4k = pickCount(profile, "hw_hevc_4K", "hw_avc_4K", minOf(1, baseHw))
        val mem = try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            mi.totalMem / (1024 * 1024)
        } catch (_: Throwable) { 4096L }
        // Le décodage logiciel est borné par la RAM.
        val memSw = when {
            // Software decoders by RAM: under 1100 MB gives 2, under 1600 gives 3, under 2600
            // gives 5. Above that, 99 means no memory bound.
            mem < 1100 -> 2
            mem < 1600 -> 3
            mem < 2600 -> 5
            else -> 99
        }
        val swAvc = softLimit(memSw, profile, "sw_avc_576p", 2)
        val swHev = softLimit(memSw, profile, "sw_hevc_576p", 1)
        // Banc complet : chaque série mesurée ou arrêtée faute de décodeur.
        val fullBench = profile.series.isNotEmpty() &&
                profile.series.all { it.measured || it.stop == "aucun décodeur" }
        // The codec and mix limits stay 0 when not measured, and avcLimit/hevcLimit/totalLimit
        // then fall back to hw576.
        return Capacity(
            lcap(crash, baseHw), lcap(crash, hw1080), lcap(crash, hw4k), swAvc, swHev,
            (if (fullBench && !profile.partial) "banc d'essai"
             else "banc d'essai partiel (valeurs manquantes estimées)") +
                (if (memSw < 99) " · logiciel borné par la mémoire ($mem Mo)" else "") +
                (if (crash in 1 until baseHw) " · plafond appris $crash (arrêt brutal de la box)" else ""),
            // Plafonds globaux par codec et du mélange.
            lcap(crash, measuredCount(profile, "hw_avc_576p") ?: 0),
            lcap(crash, measuredCount(profile, "hw_hevc_576p") ?: 0),
            lcap(crash, measuredCount(profile, "hw_mix_576p") ?: 0),
            profile.mixRefused())
    }

    /** Plafond appris honoré devant une série matérielle ; 0 = aucun apprentissage. */
    private fun lcap(crash: Int, mesuré: Int): Int =
        if (crash in 1 until mesuré) crash else mesuré

    /** Compte d'une série du banc, seulement si elle a été mesurée. */
    private fun measuredCount(p: BoxProfile?, key: String): Int? =
        p?.series?.firstOrNull { it.key == key }?.takeIf { it.measured }?.count

    /** Cap d'un décodage logiciel : la valeur mesurée moins un (au moins 1),
     *  sinon le repli ; toujours plafonné par la mémoire. */
    private fun softLimit(mem: Int, profile: BoxProfile?, key: String, byMemoryIfUnknown: Int): Int {
        val measured = measuredCount(profile, key)
        // Example: 4 measured gives 3, and 1 measured still gives 1. Both are then bounded by the
        // RAM count.
        return if (measured != null) minOf(maxOf(1, measured - 1), mem) else minOf(byMemoryIfUnknown, mem)
    }

    /** Premier compte mesuré non nul ; 0 si les mesures sont toutes nulles ; sinon le repli. */
    private fun pickCount(p: BoxProfile?, k1: String, k2: String, default: Int) =
        listOf(k1, k2).mapNotNull { k -> measuredCount(p, k) }
            .let { counts -> counts.firstOrNull { it > 0 } ?: if (counts.isNotEmpty()) 0 else default }

    // ---------- l'algorithme de page ----------

    /** Limites d'enregistreur : rechargées par capacity(), lues par page(). */
    @Volatile private var hostLimitsCache: Map<String, Int> = emptyMap()

    /** Rend les décodeurs matériels des voies sans signal ([quiet]) aux
     *  caméras logicielles qui filment. */
    fun quietSwap(p: Page?, quiet: Set<String>): Page? {
        if (p == null || quiet.isEmpty()) return p
        // Every silent camera leaves hardware, even when fewer filming cameras are waiting. fits
        // and why are kept, not recomputed.
        val silent = p.hardware.filter { quiet.contains(it) }
        if (silent.isEmpty()) return p
        val given = p.software.filter { !quiet.contains(it) }.take(silent.size)
        if (given.isNotEmpty()) {
            Diag.log("Plan de la page : ${silent.size} voie(s) sans signal → ${given.size} décodeur(s) matériel(s) rendu(s) aux caméras qui filment")
        }
        return Page(p.hardware - silent.toSet() + given, p.software - given.toSet() + silent,
                p.fits, p.why)
    }

    /** Case HDMI sur la page avec 1 ou 2 caméras en matériel : tout passe en logiciel. */
    fun hdmiGuard(p: Page?, hdmiOnPage: Boolean): Page? {
        // Only 1 or 2 hardware cameras trigger this. With 0 or 3 and more, the page is returned
        // unchanged.
        if (p != null && hdmiOnPage && p.hardware.size in 1..2) {
            Diag.log("Mosaïque : case HDMI → caméras de la page en logiciel (l'entrée HDMI et le décodeur matériel de la TV ne cohabitent pas, TCL 08/11)")
            return Page(emptySet(), p.software + p.hardware, p.fits, p.why)
        }
        return p
    }

    /** Répartit les [slots], du plus lourd au plus léger, entre le matériel
     *  (tant qu'il reste des décodeurs, par codec et en 4K) et le logiciel.
     *  tvOn : la TV occupe un décodeur matériel, de codec [tvCodec]. */
    fun page(cap: Capacity, slots: List<Slot>, tvOn: Boolean,
             tvCodec: String? = null): Page {
        // Heaviest first, so the costliest streams take the hardware decoders while they last and
        // the light ones fall to software.
        val slots = slots.sortedByDescending { it.stream.load }
        // The TV's own stream uses one decoder from the total. A null tvCodec also takes one from
        // both the H.264 and the H.265 budgets.
        var hw = cap.totalLimit() - (if (tvOn) 1 else 0)
        var hwAvc = cap.avcLimit() - (if (tvOn && tvCodec != "H.265") 1 else 0)
        var hwHevc = cap.hevcLimit() - (if (tvOn && tvCodec != "H.264") 1 else 0)
        var hw4k = cap.hw4k
        // Mélange refusé : un seul codec en matériel, celui de la TV, sinon
        // celui du slot le plus lourd.
        var freeCodec = if (!cap.mixRefused) "H.264"
            else if (tvOn && tvCodec == "H.265") "H.265"
            else if (tvOn && tvCodec == "H.264") "H.264"
            else slots.firstOrNull()?.stream?.codec ?: "H.264"
        // With mixing refused, only the chosen codec keeps a hardware budget. Any codec other than
        // "H.265" counts as H.264 here.
        if (cap.mixRefused) {
            if (freeCodec == "H.265") hwAvc = 0 else hwHevc = 0
        }
        val hwSet = LinkedHashSet<String>()
        val swSet = LinkedHashSet<String>()
        val notes = ArrayList<String>()
        var swLoad = 0.0
        for (s in slots) {
            val is4k = s.stream.resClass() == "4K"
            val codecLeft = if (s.stream.h265) hwHevc else hwAvc
            // Hardware needs room in all three budgets at once (total, this codec, and 4K for a 4K
            // stream). Otherwise the slot goes to software and its cost is added.
            if (hw > 0 && codecLeft > 0 && (!is4k || hw4k > 0)) {
                hwSet.add(s.cam.id); hw--
                if (s.stream.h265) hwHevc-- else hwAvc--
                if (is4k) hw4k--
            } else {
                swSet.add(s.cam.id); swLoad += cap.swCost(s.stream)
            }
        }
        // The small margin keeps an exactly full box fitting despite rounding, e.g. four streams
        // costing 0.25 each.
        var fits = swLoad <= 1.0001
        if (!fits) notes.add("logiciel à ${"%.0f".format(Locale.FRANCE, swLoad * 100)} % de sa capacité")
        // Un enregistreur qui reçoit plus de flux que sa limite mesurée : la page ne tient pas.
        for ((host, n) in slots.groupingBy { EventEngine.hostOf(it.cam) }.eachCount()) {
            val lim = hostLimitsCache[host] ?: 0
            // A limit of 0 means not measured yet and never fails a page. A measured limit of 3
            // with 4 cameras on the same recorder does.
            if (lim in 1 until n) {
                notes.add("enregistreur $host : $lim flux au plus")
                fits = false
            }
        }
        return Page(hwSet, swSet, fits, notes.joinToString(" ; "))
    }

    // ---------- lectures pour les consommateurs ----------

    private fun streamFor(ctx: Context, c: Camera, wantMain: Boolean): Stream {
        val cs = streams(ctx, c.id)
        // If the wanted stream is missing, the other stream of the same camera is used.
        val s = if (wantMain) (cs?.main ?: cs?.sub) else (cs?.sub ?: cs?.main)
        // Jamais d'exploration → flux neutre H.264 704×576.
        return s ?: Stream("H.264", 704, 576, 25.0, 1000, 0.5)
    }

    /** Slots des caméras ; celles de [mainIds] prennent leur flux principal. */
    fun slotsFor(ctx: Context, cams: List<Camera>, mainIds: Set<String>): List<Slot> =
        cams.map { Slot(it, mainIds.contains(it.id), streamFor(ctx, it, mainIds.contains(it.id))) }

    /** Verdict de chaque vue (hors AUTO) : sa page la plus chargée doit tenir. */
    fun verdicts(ctx: Context, cams: List<Camera>, tvOn: Boolean): List<Verdict> {
        val cap = capacity(ctx)
        return MosaicLayout.values().filter { it != MosaicLayout.AUTO }.map { layout ->
            val per = layout.perPage
            var worst: Page? = null
            var worstLoad = -1.0
            // With the TV on, each page holds one camera fewer (at least 1). For example, a 4-cell
            // view takes cameras 3 at a time.
            for (group in cams.chunked(maxOf(1, per - (if (tvOn) 1 else 0)))) {
                val forced = HashSet<String>()
                val bigIdx = layout.cells.indexOfFirst { it.big }
                // The first camera is forced to its main stream for L1, or for a view with a big
                // cell when the TV is off.
                if (layout == MosaicLayout.L1 || (bigIdx >= 0 && !tvOn)) {
                    group.firstOrNull()?.let { forced.add(it.id) }
                }
                val slots = slotsFor(ctx, group, forced)
                val load = slots.sumOf { it.stream.load }
                // Only the page with the highest summed load is planned. On a tie the earlier page
                // is kept.
                if (load > worstLoad) { worst = page(cap, slots, tvOn); worstLoad = load }
            }
            val w = worst
            // With no cameras, every view is viable.
            if (w == null) Verdict(layout, true, "") else Verdict(layout, w.fits, w.why)
        }
    }

    /** Nombre de cases de la plus grande vue viable (0 si aucune). */
    fun maxCells(verdicts: List<Verdict>): Int {
        return verdicts.filter { it.ok }.maxOfOrNull { it.layout.perPage } ?: 0
    }

    /** Pose le plafond de vue, marque le plan comme fait et le journalise. */
    fun commit(ctx: Context, cams: List<Camera>, tvOn: Boolean): List<Verdict> {
        val verdicts = verdicts(ctx, cams, tvOn)
        val maxCells = maxCells(verdicts)
        // 16 cases ou aucune vue viable : pas de plafond.
        BoxCaps.setMaxView(ctx, if (maxCells >= 16 || maxCells == 0) 0 else maxCells)
        prefs(ctx).edit().putBoolean(KEY, true).putLong("at", System.currentTimeMillis()).apply()
        val exclus = verdicts.filter { !it.ok }
        val cap = capacity(ctx)
        Diag.log("Plan d'affichage : vues possibles ${verdicts.filter { it.ok }.joinToString(", ") { it.layout.label }}" +
                (if (exclus.isEmpty()) "" else " · exclues " + exclus.joinToString(", ") { "${it.layout.label} (${it.why})" }) +
                " · capacité : matériel ${cap.hw576} (4K ${cap.hw4k}) · logiciel H.264 ${cap.swAvc} / H.265 ${cap.swHevc} — ${cap.source}")
        return verdicts
    }

    /** Lignes d'état : la capacité, puis chaque vue, et pourquoi elle est exclue. */
    fun summaryLines(ctx: Context, cams: List<Camera>, tvOn: Boolean): List<String> {
        val cap = capacity(ctx)
        return ArrayList<String>().apply {
            add("Capacité de la box (${cap.source}) : matériel ${cap.avcLimit()} × H.264 + " +
                    "${cap.hevcLimit()} × H.265" +
                    when {
                        cap.mixRefused -> " (jamais les deux codecs ensemble)"
                        cap.hwTotal > 0 -> " (${cap.hwTotal} ensemble)"
                        else -> " (${cap.totalLimit()} en tout)"
                    } +
                    ", 4K : ${cap.hw4k} · logiciel ${cap.swAvc} × H.264 / ${cap.swHevc} × H.265 en 576p")
            for (v in verdicts(ctx, cams, tvOn)) {
                add((if (v.ok) "✓ " else "✗ ") + "Vue ${v.layout.label}" +
                        (if (v.ok) "" else " — ${v.why}"))
            }
        }
    }
}
