package com.pelvitra.camview.events

import android.content.Context
import com.pelvitra.camview.Backup
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import org.json.JSONObject
import java.io.File

/**
 * Répartition de l'espace vidéo entre les caméras (mémoire box ou clé USB), avec une palette de
 * couleurs et les réglages par caméra.
 *
 * Contient la politique d'effacement (plus anciennes d'abord, part guidée par la répartition).
 * Persisté dans les SharedPreferences « clipparts » : {col, rec, star, w}.
 */
object ClipParts {
    const val STEP = 5
    val PALETTE: IntArray = intArrayOf(
        0xFFFF9F0A.toInt(), 0xFF0A84FF.toInt(), 0xFFBF5AF2.toInt(), 0xFF30D158.toInt(),
        0xFF64D2FF.toInt(), 0xFFFFD60A.toInt(), 0xFFFF375F.toInt(), 0xFF5E5CE6.toInt(),
        0xFF66D4CF.toInt(), 0xFFAC8E68.toInt(), 0xFFE3051B.toInt(), 0xFF8E9BB5.toInt(),
    )

    /** Nom de chaque teinte, dans l'ordre de [PALETTE]. */
    val PALETTE_NAMES = listOf(
        "Orange", "Bleu", "Violet", "Vert", "Cyan", "Jaune",
        "Rose", "Indigo", "Menthe", "Brun", "Rouge", "Gris-bleu",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("clipparts", Context.MODE_PRIVATE)
    private fun obj(ctx: Context, id: String): JSONObject =
        try { JSONObject(prefs(ctx).getString("c_$id", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
    private fun put(ctx: Context, id: String, o: JSONObject) {
        prefs(ctx).edit().putString("c_$id", o.toString()).apply()
    }

    fun rec(ctx: Context, id: String): Boolean = obj(ctx, id).optBoolean("rec", true)
    fun star(ctx: Context, id: String): Boolean = obj(ctx, id).optBoolean("star", false)
    fun setStar(ctx: Context, id: String, on: Boolean) { put(ctx, id, obj(ctx, id).put("star", on)) }

    /** Couleur de la caméra : choisie si réglée, sinon selon sa position dans [cams] (ou son hashCode si absente). */
    fun color(ctx: Context, id: String, cams: List<Camera> = CameraStore.load(ctx)): Int {
        val o = obj(ctx, id)
        // mod keeps a stored negative index in range. The hashCode is masked to be non-negative
        // before %.
        return if (o.has("col")) PALETTE[o.optInt("col").mod(PALETTE.size)]
        else PALETTE[(cams.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: id.hashCode() and 0x7fffffff) % PALETTE.size]
    }

    fun colorIndex(ctx: Context, id: String, cams: List<Camera> = CameraStore.load(ctx)): Int =
        PALETTE.indexOf(color(ctx, id, cams)).coerceAtLeast(0)

    fun setColor(ctx: Context, id: String, idx: Int) {
        put(ctx, id, obj(ctx, id).put("col", idx.mod(PALETTE.size)))
    }

    // — part d'espace : poids réglable par caméra, % calculé à la demande —
    // On agit sur n'importe quelle caméra et les autres se répartissent le surplus/manque au
    // prorata de leur part actuelle.

    /** Ordre d'affichage : Favoris en tête. */
    fun ordered(ctx: Context, cams: List<Camera>): List<Camera> =
        cams.sortedBy { if (!star(ctx, it.id)) 1 else 0 }

    /**
     * Part (%) de chaque caméra qui enregistre, somme 100, calculée à la demande. Poids : la part
     * sauvegardée si présente, sinon la moyenne des parts sauvegardées (au moins 1), ou à défaut
     * le partage égal ; les non-enregistrantes sont à 0.
     */
    fun shares(ctx: Context, cams: List<Camera>): Map<String, Int> {
        val recCams = cams.filter { rec(ctx, it.id) }
        if (recCams.isEmpty()) return cams.associate { it.id to 0 }
        val custom = recCams.mapNotNull { c -> obj(ctx, c.id).let { if (it.has("w")) it.optDouble("w") else null } }
        // A recording camera with no saved weight gets the average of the saved ones (at least 1).
        // Saved 40 and 20 give the new camera 30, and round100 turns 40/20/30 into 45/22/33.
        val defW = if (custom.isEmpty()) 100.0 / recCams.size else custom.average().coerceAtLeast(1.0)
        val w = recCams.associate { c ->
            val o = obj(ctx, c.id)
            c.id to (if (o.has("w")) o.optDouble("w") else defW).coerceAtLeast(0.0)
        }
        val ints = round100(w)
        return cams.associate { it.id to (ints[it.id] ?: 0) }
    }

    /** Arrondis entiers dont la somme vaut exactement 100 (méthode des plus grands restes). */
    private fun round100(w: Map<String, Double>): Map<String, Int> {
        val total = w.values.sum()
        if (w.isEmpty()) return emptyMap()
        // If every weight is zero or below, the split is equal, so the result still sums to 100.
        val pct = if (total <= 0.0) w.mapValues { 100.0 / w.size } else w.mapValues { it.value * 100.0 / total }
        val floor = pct.mapValues { kotlin.math.floor(it.value).toInt() }.toMutableMap()
        var rem = 100 - floor.values.sum()
        // Largest remainders: 44.44/22.22/33.33 floor to 99, and the remaining point goes to 44.
        for (id in pct.keys.sortedByDescending { pct[it]!! - floor[it]!! }) {
            if (rem <= 0) break; floor[id] = floor[id]!! + 1; rem--
        }
        return floor
    }

    private fun saveShares(ctx: Context, m: Map<String, Int>) {
        val ed = prefs(ctx).edit()
        for ((id, pct) in m) ed.putString("c_$id", obj(ctx, id).put("w", pct.toDouble()).toString())
        ed.apply()
    }

    /** Ajuste de [delta] points % la part de [id] (arrondie au multiple de [STEP], bornée à 0..100).
     *  Les autres se répartissent le reste au prorata. Sans effet si [id] n'enregistre pas ou s'il
     *  est seul à enregistrer. */
    fun adjust(ctx: Context, cams: List<Camera>, id: String, delta: Int): Map<String, Int> {
        val cur = shares(ctx, cams)
        val recCams = cur.filter { rec(ctx, it.key) }
        if (id !in recCams || recCams.size < 2) return shares(ctx, cams)
        val old = recCams[id]!!
        val raw = (old + delta) / STEP * STEP
        // Integer division truncates toward zero, so the new share snaps to a multiple of STEP.
        // For example 33+5 gives 35 and 33-5 gives 25. A small positive delta that would round
        // back to old (33+1 gives 30) is forced up by STEP instead, giving 38.
        val newPct = (if (delta > 0 && raw <= old) old + STEP else raw).coerceIn(0, 100)
        val other = recCams.filterKeys { it != id }
        val oSum = other.values.sum().toDouble()
        val left = 100 - newPct
        val w = HashMap<String, Double>()
        // The other cameras keep their relative proportions while filling 100 - newPct. If they
        // all sit at 0, that space is split equally.
        for ((oid, p) in other) w[oid] = if (oSum <= 0.0) left.toDouble() / other.size else p * left / oSum
        w[id] = newPct.toDouble()
        saveShares(ctx, round100(w))
        return shares(ctx, cams)
    }

    /**
     * Active/désactive l'enregistrement d'une caméra. Quand elle passe en enregistrement, les
     * autres se réajustent au prorata ; quand elle passe en standby, son espace est redistribué
     * entre les autres. Dans les deux cas tous les pourcentages sont recalculés (somme 100,
     * arrondis exacts).
     */
    fun toggleRec(ctx: Context, cams: List<Camera>, id: String): Boolean {
        val turnOn = !rec(ctx, id)
        // Read before rec is flipped. When turning on, recCams excludes id; when turning off, it
        // still includes id with its old share.
        val recCams = shares(ctx, cams).filter { rec(ctx, it.key) }
        // apply() updates the in-memory prefs at once, so the saveShares call below re-reads this
        // object with rec already changed.
        prefs(ctx).edit().putString("c_$id", obj(ctx, id).put("rec", turnOn).toString()).apply()
        if (turnOn) {
            // Passe en enregistrement : part par défaut 100/N, le reste réparti au prorata entre
            // les autres, somme exactement 100.
            val def = 100.0 / (recCams.size + 1)
            val total = recCams.values.sum().toDouble()
            val w = HashMap<String, Double>()
            // Example: 50/30/20 plus a new camera gives def = 25, and the other 75 is scaled to
            // 37.5/22.5/15.
            for ((oid, p) in recCams) w[oid] = if (total <= 0.0) (100 - def) / recCams.size else p * (100 - def) / total
            w[id] = def
            saveShares(ctx, round100(w))
        } else {
            val others = recCams.filterKeys { it != id }
            // If id was the only recording camera, nothing is saved and the stored weights stay as
            // they are.
            if (others.isNotEmpty()) saveShares(ctx, round100(others.mapValues { it.value.toDouble() }))
        }
        val name = cams.firstOrNull { it.id == id }?.name ?: id
        Diag.log("Gestion du disque : « $name » " + if (turnOn) "enregistre" else "n'enregistre plus")
        return turnOn
    }

    /**
     * Plafond vidéo (Mo) : en mémoire box, le quota fixe ([Clips.quotaMb]) ; sur clé USB, ce que
     * les vidéos occupent déjà plus l'espace libre, moins 400 Mo de marge et la réserve restante de
     * l'enregistrement continu, borné par [Clips.usbQuotaMb] si renseigné.
     */
    fun capMb(ctx: Context): Long {
        val dir = Clips.dir(ctx) ?: return 0L
        // On USB, existing clips are counted back in. Otherwise the cap would shrink as clips fill
        // the key.
        val usedMb = (dir.listFiles()?.filter { it.name.endsWith(".mp4") }?.sumOf { it.length() } ?: 0L) / 1048576L
        if (!Clips.onUsb(ctx)) return Clips.quotaMb(ctx) // en mémoire box, le quota est fixe
        // Example: 2000 Mo used + 10000 Mo free - 400 - 600 Mo reserved gives 11000 Mo.
        val avail = maxOf(0L, usedMb + dir.usableSpace / 1048576L - 400L - Continuous.reservedLeftMb(ctx))
        val usb = Clips.usbQuotaMb(ctx)
        return if (usb > 0) minOf(usb, avail) else avail // réserve USB bornée par le plafond choisi
    }

    /**
     * Propriété fichier→caméra pour toutes les vidéos enregistrées, lue dans le journal des
     * événements ([EventLog]) plutôt que dans le nom de fichier. Vide en cas d'erreur.
     */
    fun owners(ctx: Context): Map<String, String> = try {
        // If two entries share a clip name, the last one wins.
        EventLog.all(ctx).filter { it.clip.isNotEmpty() }.associate { it.clip to it.camId }
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * Récapitulatif de l'espace vidéo pour l'écran « Vidéos » : capacité (réservée selon la
     * destination), utilisé, libre réel, et une ligne par caméra (part, utilisation, cible). Le
     * plafond par caméra = sa part × la capacité réservée ; l'utilisation = ses vidéos.
     */
    class CamStat(val cam: Camera, val color: Int, val star: Boolean, val rec: Boolean,
        val pct: Int, val usedBytes: Long, val capBytes: Long, val count: Int,
        /** Autonomie estimée en jours : la part réservée divisée par le volume enregistré par jour
         *  (mesuré depuis la plus ancienne vidéo, sur au moins 1 h). Null si la caméra n'a aucune
         *  vidéo ou n'enregistre pas. */
        val days: Double?)

    class Stats(val cams: List<CamStat>, val capBytes: Long, val usedBytes: Long,
        val freeBytes: Long, val onUsb: Boolean, val where: String)

    fun stats(ctx: Context): Stats {
        val cams = ordered(ctx, CameraStore.load(ctx).filter { it.enabled }) // Favoris en tête
        /**
         * Colours are indexed over all cameras, not just enabled ones, so disabling a camera does
         * not shift the others' colours.
         */
        val all = CameraStore.load(ctx)
        val shares = shares(ctx, cams)
        val dir = Clips.dir(ctx)
        val files = dir?.listFiles()?.filter { it.name.endsWith(".mp4") } ?: emptyList()
        val owner = owners(ctx) // clip → caméra propriétaire, d'après le journal
        val capBytes = capMb(ctx) * 1048576
        val now = System.currentTimeMillis()
        val stats = cams.map { c ->
            val mine = files.filter { owner[it.name] == c.id }
            val used = mine.sumOf { it.length() }
            // Multiplying before dividing by 100 keeps precision in Long.
            val cap = capBytes * (shares[c.id] ?: 0) / 100
            val oldest = mine.minOfOrNull { it.lastModified() }
            // Autonomie = quota de la part / volume enregistré par jour réel (durée d'au moins 1 h).
            val days = if (oldest != null && used > 0 && rec(ctx, c.id)) {
                // At least one hour, so a just-recorded clip does not inflate the daily rate.
                // Example: 500 Mo over 2 days is 250 Mo/day, and a 5000 Mo share then lasts 20
                // days.
                val span = maxOf(3_600_000L, now - oldest)
                val perDay = used.toDouble() / (span / 86_400_000.0)
                cap.toDouble() / perDay
            } else null
            CamStat(c, color(ctx, c.id, all), star(ctx, c.id), rec(ctx, c.id),
                (shares[c.id] ?: 0), used, cap, mine.size, days)
        }
        val onUsb = Clips.onUsb(ctx)
        val where = if (onUsb && dir != null) L.t("Clé USB") + " « ${Backup.usbLabel(ctx, dir)} »"
                    else L.t("Mémoire de la box")
        // Occupation/libre mesurés sur le volume clips (mémoire box ou clé USB), pour que la jauge
        // reflète ce qui est réellement stocké et libre.
        val used = files.sumOf { it.length() }
        val free = dir?.usableSpace ?: 0L
        return Stats(stats, capBytes, used, free, onUsb, where)
    }

    /**
     * Efface les vidéos les plus anciennes pour tenir le quota :
     *  1. chaque caméra qui enregistre est ramenée à sa part ;
     *  2. au-delà du plafond, les vidéos des caméras qui n'enregistrent pas (ou inconnues) partent
     *     d'abord, puis les plus anciennes toutes caméras confondues, jusqu'au plafond et 400 Mo libres.
     */
    fun trim(ctx: Context, dir: File) {
        val list = dir.listFiles()?.filter { it.name.endsWith(".mp4") }
            ?.sortedBy { it.lastModified() }?.toMutableList() ?: return
        if (list.isEmpty()) return
        val cams = CameraStore.load(ctx).filter { it.enabled }
        val shares = shares(ctx, cams)
        val owner = owners(ctx) // clip → propriétaire réel d'après le journal
        val capBytes = capMb(ctx) * 1048576
        var freed = 0; var freedBytes = 0L
        val evicted = HashSet<String>() // noms des vidéos effacées → retrait du journal
        // A file only leaves the list and the counters when delete() succeeds.
        fun del(f: File) { val s = f.length(); if (f.delete()) { list.remove(f); freed++; freedBytes += s; evicted += f.name } }

        // 1. Plafond par caméra.
        for (cam in cams) {
            if (!rec(ctx, cam.id)) continue
            val capCam = capBytes * (shares[cam.id] ?: 0) / 100
            val mine = list.filter { owner[it.name] == cam.id }.toMutableList()
            var size = mine.sumOf { it.length() }
            // list is sorted by lastModified, so removeAt(0) takes this camera's oldest clip.
            while (mine.isNotEmpty() && size > capCam) { val f = mine.removeAt(0); val s = f.length(); del(f); size -= s }
        }
        // 2. Plafond global : d'abord les vidéos hors des caméras qui enregistrent, puis les plus
        //    anciennes, tant que le plafond est dépassé ou qu'il reste moins de 400 Mo libres.
        var total = list.sumOf { it.length() }
        val enabledIds = cams.filter { rec(ctx, it.id) }.map { it.id }.toSet()
        // Clips with no owner in the log are also not in enabledIds, so they go first.
        val others = list.filter { owner[it.name] !in enabledIds }  // standby ou caméra inconnue
        for (f in others) if (total > capBytes) { val s = f.length(); del(f); total -= s } else break
        // The loop stops when the list is empty or when the total is within the cap with at least
        // 400 Mo free.
        while (list.isNotEmpty() && (total > capBytes || dir.usableSpace / 1048576 < 400)) {
            val f = list.removeAt(0); val s = f.length(); del(f); total -= s          // le plus ancien
        }
        // Aucune vidéo n'existe plus sous ces noms : le journal ne doit plus les désigner.
        if (freed > 0) com.pelvitra.camview.events.EventLog.dropClips(ctx, evicted)
        if (freed > 0) Diag.log("Gestion du disque : $freed vidéo(s) les plus anciennes effacée(s) (${freedBytes / 1048576} Mo) pour respecter les parts")
    }
}
