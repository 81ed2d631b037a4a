package com.pelvitra.camview.profile

import android.content.Context
import android.media.MediaFormat
import com.pelvitra.camview.CamPlayer
import com.pelvitra.camview.Diag
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONObject

/**
 * Fiches apprises sur les flux réellement vus (caméras et chaînes TV),
 * persistées dans les préférences et rechargées au démarrage. Écriture au
 * plus une fois toutes les 30 s, sauf quand une fiche change.
 */
object StreamProfiles {

    fun init(ctx: Context) {
        synchronized(this) {
            // Idempotent : seul le premier appel charge les fiches.
            if (loaded) return
            // Set before parsing, so bad stored JSON is not retried. Entries read before the
            // failure are kept.
            loaded = true
            app = ctx.applicationContext
            try {
                val prefs = ctx.getSharedPreferences("streamprofiles", Context.MODE_PRIVATE)
                prefs.getString("cams", null)?.let { js ->
                    val j = JSONObject(js)
                    j.keys().forEach { key ->
                        val c = j.getJSONObject(key)
                        cams[key] = Cam(key, c.optString("name"), c.optString("stream")).apply {
                            codec = c.optString("codec"); w = c.optInt("w"); h = c.optInt("h")
                            fps = c.optDouble("fps"); mbps = c.optDouble("mbps")
                            gopMs = c.optLong("gop"); decoder = c.optString("decoder")
                            at = c.optLong("at")
                        }
                    }
                }
                prefs.getString("tvs", null)?.let { js ->
                    val j = JSONObject(js)
                    j.keys().forEach { key ->
                        val t = j.getJSONObject(key)
                        tvs[key] = Tv(key).apply {
                            codec = t.optString("codec"); w = t.optInt("w"); h = t.optInt("h")
                            this.fps = t.optDouble("fps").toFloat()
                            // isNull is also true when the key is missing, so entries without the
                            // field load as unknown rather than progressive.
                            interlaced = if (t.isNull("interlaced")) null else t.optBoolean("interlaced")
                            hdr = t.optBoolean("hdr"); at = t.optLong("at")
                            // Stored under "heavy2At"; Tv.json writes the same key.
                            heavyAt = t.optLong("heavy2At")
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private var app: Context? = null
    private var lastSave = 0L
    private var loaded = false
    private val cams = LinkedHashMap<String, Cam>()
    private val tvs = LinkedHashMap<String, Tv>()

    /** Boîtier à puce Realtek, d'après [BoxProfile.chipFamily]. */
    private val realtek: Boolean by lazy {
        try {
            BoxProfile.chipFamily().startsWith("Realtek")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Essai : une chaîne TV entrelacée garde le décodeur matériel et les
     * caméras du même codec passent en logiciel (voir [exclusive]).
     * Désactivé par défaut.
     */
    @Volatile
    var testExclusive = false

    /** Chaîne marquée « lourde » ; le marquage expire au bout de 7 jours. */
    fun tvHeavy(name: String): Boolean =
        synchronized(this) { tvs[name]?.heavyAt?.let { it > 0 && System.currentTimeMillis() - it < 7*24*3_600_000L } } == true

    /** Pose ou retire le marquage « lourd » d'une chaîne ; sauvegarde aussitôt. */
    fun setTvHeavy(name: String, on: Boolean) {
        if (name.isEmpty()) return
        synchronized(this) {
            // Creates the entry if the channel has never been recorded.
            tvs.getOrPut(name) { Tv(name) }.heavyAt = if (on) System.currentTimeMillis() else 0L
        }
        saveMaybe(force = true)
    }

    fun isInterlaced(mime: String?, init: List<ByteArray>): Boolean = try {
        // Unknown scan (null) counts as progressive.
        interlaced(mime, init) == true
    } catch (_: Throwable) { false }

    /** @param stream nom du flux — fait partie de la clé et s'affiche dans le diagnostic. */
    fun recordCam(
        name: String, stream: String, h265: Boolean, w: Int, h: Int,
        inFps: Double, mbps: Double, gopMs: Long, decoder: String,
    ) {
        // Rien à relever tant qu'aucune image n'a été mesurée.
        if (name.isEmpty() || w <= 0) return
        if (inFps <= 0.5) return
        synchronized(this) {
            // Each stream of a camera has its own entry.
            val key = "$name|$stream"
            val e = cams.getOrPut(key) { Cam(key, name, stream) }
            val codec = if (h265) "H.265" else "H.264"
            val changed = e.codec != codec || e.w != w || e.h != h
            // A new codec or size restarts the averages; otherwise an 80/20 moving average smooths
            // them. For example, 25 i/s stored and 30 measured gives 26.
            if (changed) { e.fps = inFps; e.mbps = mbps } else {
                e.fps = e.fps * 0.8 + inFps * 0.2
                e.mbps = e.mbps * 0.8 + mbps * 0.2
            }
            e.codec = codec; e.w = w; e.h = h
            // A zero GOP (not measured) keeps the last known value.
            if (gopMs > 0) e.gopMs = gopMs
            e.decoder = decoder; e.at = System.currentTimeMillis()
            // A change forces a save; plain updates are throttled to once per 30 s.
            saveMaybe(changed)
        }
    }

    /** Hauteur relevée pour la chaîne ; null si inconnue. */
    fun tvHeight(name: String): Int? = synchronized(this) { tvs[name]?.h?.takeIf { it > 0 } }

    /** HDR relevé pour la chaîne ; null = chaîne encore jamais relevée. */
    fun tvHdr(name: String): Boolean? = synchronized(this) { tvs[name]?.hdr }

    /** Codec relevé pour la chaîne ; null si inconnu. */
    fun tvCodec(name: String): String? = synchronized(this) {
        tvs[name]?.codec?.takeIf { it != "?" && it.isNotEmpty() }
    }

    /** true seulement si la chaîne a été relevée entrelacée. */
    fun tvInterlaced(name: String): Boolean =
        synchronized(this) { tvs[name]?.interlaced == true }

    /** Applique le mode exclusif du lecteur pour une chaîne entrelacée (si [testExclusive]). */
    fun exclusive(interlaced: Boolean) {
        val moved = CamPlayer.externalExclusive(interlaced && testExclusive)
        if (moved > 0)
            Diag.log("TV : chaîne entrelacée → $moved caméra(s) du même codec passent en décodage logiciel (le décodeur matériel reste à la chaîne)")
    }

    /** Type MIME du codec relevé pour la chaîne ; "" si inconnu. */
    fun tvMime(name: String): String = synchronized(this) {
        when (tvs[name]?.codec) {
            "H.264" -> MediaFormat.MIMETYPE_VIDEO_AVC
            "H.265" -> MediaFormat.MIMETYPE_VIDEO_HEVC
            "MPEG-2" -> MediaFormat.MIMETYPE_VIDEO_MPEG2
            else -> ""
        }
    }

    /** Relève le format d'une chaîne TV et le journalise quand il change. */
    fun recordTv(name: String, mime: String?, w: Int, h: Int, fps: Float, init: List<ByteArray>, hdr: Boolean) {
        if (name.isEmpty()) return
        val codec = when {
            // "?" marks an unknown codec; tvCodec and tvMime treat it as unknown.
            mime == null -> "?"
            // Any other MIME keeps its subtype, for example "video/av01" gives "av01".
            mime.contains("avc") -> "H.264"; mime.contains("hevc") -> "H.265"; mime.contains("mpeg2") -> "MPEG-2"
            else -> mime.substringAfter('/')
        }
        // Parsed outside the lock; the parsers only read the init buffers.
        val il = interlaced(mime, init)   // SPS H.264 ou extension de séquence MPEG-2
        synchronized(this) {
            val t = tvs.getOrPut(name) { Tv(name) }
            val changed = t.codec != codec || t.w != w || t.h != h || t.interlaced != il
            val sameSize = t.w == w && t.h == h
            t.codec = codec; t.w = w; t.h = h; t.fps = fps; t.interlaced = il
            // Le HDR déjà relevé reste acquis tant que la résolution ne change pas.
            t.hdr = hdr || (t.hdr && sameSize)
            t.at = System.currentTimeMillis()
            // Purge : au plus 40 chaînes, les plus anciennes entrées partent.
            while (tvs.size > 40) tvs.remove(tvs.keys.first())
            if (changed) Diag.log("Fiche TV — ${t.line()}")
            exclusive(il == true)
            saveMaybe(changed)
        }
    }

    /**
     * Lignes du diagnostic : caméras triées par nom et flux, puis les 15
     * dernières chaînes TV relevées.
     */
    fun diagLines(): List<String> {
        val out = ArrayList<String>()
        synchronized(this) {
            out += "Caméras (${cams.size} flux vus) :"
            if (cams.isEmpty()) out += "  aucune lecture relevée pour l'instant"
            cams.values.sortedBy { it.name + it.stream }.forEach { out += "  " + it.line() }
            out += "Chaînes TV (${tvs.size} vues, les plus récentes en dernier) :"
            if (tvs.isEmpty()) out += "  aucune chaîne relevée pour l'instant"
            // The most recent here means by first recording, because updates do not reorder
            // entries.
            tvs.values.toList().takeLast(15).forEach { out += "  " + it.line() }
        }
        return out
    }

    /**
     * Balayage lu dans les données d'init : true = entrelacé, false = progressif,
     * null = inconnu (ni H.264 ni MPEG-2, ou en-tête introuvable).
     */
    fun interlaced(mime: String?, init: List<ByteArray>): Boolean? {
        if (mime == null) return null
        try {
            if (mime.contains("avc")) {
                for (b in init) {
                    val r = spsNal(b)?.let { avcInterlaced(it) }
                    if (r != null) return r
                }
            } else if (mime.contains("mpeg2")) {
                for (b in init) {
                    val r = mpeg2Interlaced(b)
                    if (r != null) return r
                }
            }
        } catch (_: Throwable) {}
        return null
    }

    // ── bitstream (exp-Golomb, SPS H.264 et extension de séquence MPEG-2) ──

    /** NAL SPS (type 7) extraite d'un tampon Annex B, ou le tampon lui-même s'il est déjà une SPS. */
    private fun spsNal(b: ByteArray): ByteArray? {
        // Scans for an Annex B start code 00 00 01; a four-byte start code 00 00 00 01 is also
        // found, one byte later.
        var i = 0
        while (i + 3 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
                val start = i + 3
                // The NAL type is the low five bits of the byte after the start code, and type 7
                // is the SPS.
                if (start < b.size && (b[start].toInt() and 0x1f) == 7) {
                    var end = start + 1
                    // The SPS ends at the next 00 00 01 or 00 00 00; if neither follows, it runs
                    // to the end of the buffer.
                    while (end + 2 < b.size) {
                        if (b[end].toInt() == 0 && b[end + 1].toInt() == 0 &&
                            (b[end + 2].toInt() == 1 || b[end + 2].toInt() == 0)) break
                        end++
                    }
                    return b.copyOfRange(start, if (end + 2 >= b.size) b.size else end)
                }
                i = start
                continue
            }
            i++
        }
        // With no start code, the buffer is accepted as a bare SPS only if its first byte has NAL
        // type 7.
        return if (b.isNotEmpty() && (b[0].toInt() and 0x1f) == 7) b else null
    }

    /** Lit la SPS H.264 jusqu'à frame_mbs_only_flag : 0 ⇒ entrelacé. */
    private fun avcInterlaced(sps: ByteArray): Boolean? {
        val r = Bits(sps)
        r.bits(8)                 // en-tête NAL
        val profile = r.bits(8)   // profile_idc
        r.bits(8)                 // drapeaux de contrainte
        r.bits(8)                 // level_idc
        r.ue()                    // seq_parameter_set_id
        // These high profiles carry chroma format, bit depths and scaling lists before
        // log2_max_frame_num, and those fields must be read to reach the right bit.
        if (listOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
            val chroma = r.ue()
            // With chroma_format_idc 3, separate_colour_plane_flag follows.
            if (chroma == 3) r.bit()
            r.ue()
            r.ue()
            r.bit()
            if (r.bit() == 1) {
                // Listes de mise à l'échelle : lues pour avancer dans le flux.
                val lists = if (chroma != 3) 8 else 12
                for (i in 0 until lists) {
                    if (r.bit() == 1) {
                        val size = if (i < 6) 16 else 64
                        var next = 8
                        var last = 8
                        for (j in 0 until size) {
                            if (next != 0) next = (r.se() + last + 256) % 256
                            if (next != 0) last = next
                        }
                    }
                }
            }
        }
        r.ue()                    // log2_max_frame_num_minus4
        val pocType = r.ue()
        // pocType 0 has one ue field (log2_max_pic_order_cnt_lsb). pocType 1 has a flag, two se
        // fields, then one se per cycle entry. pocType 2 has nothing.
        if (pocType == 0) {
            r.ue()
        } else if (pocType == 1) {
            r.bit()
            r.se()
            r.se()
            val cycle = r.ue()
            for (i in 0 until cycle) r.se()
        }
        r.ue()                    // max_num_ref_frames
        r.bit()                   // gaps_in_frame_num_value_allowed_flag
        r.ue()                    // pic_width_in_mbs_minus1
        r.ue()                    // pic_height_in_map_units_minus1
        // frame_mbs_only_flag is read here: 0 means fields may be coded, so the stream counts as
        // interlaced.
        return r.bit() == 0
    }

    /** Cherche l'extension de séquence MPEG-2 : progressive_sequence à 0 ⇒ entrelacé. */
    private fun mpeg2Interlaced(b: ByteArray): Boolean? {
        var i = 0
        while (i + 5 < b.size) {
            // Matches extension start code 00 00 01 B5 whose ID nibble is 1, the sequence
            // extension.
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1 &&
                (b[i + 3].toInt() and 0xff) == 0xB5 && ((b[i + 4].toInt() and 0xf0) shr 4) == 1) {
                // In byte i+5, after the last 4 profile/level bits comes progressive_sequence, bit
                // 3 (mask 0x08).
                return ((b[i + 5].toInt() shr 3) and 1) == 0
            }
            i++
        }
        return null
    }

    /** Lecteur de bits exp-Golomb sur le RBSP (octets d'émulation 0x000003 retirés). */
    private class Bits(raw: ByteArray) {
        private var p = 0
        private val d: ByteArray

        /**
         * Strips emulation prevention bytes: 00 00 03 01 becomes 00 00 01. The zero count restarts
         * after each dropped 03, so 00 00 03 00 00 03 loses both 03 bytes.
         */
        init {
            val out = ByteArrayOutputStream()
            var zeros = 0
            for (x in raw) {
                val v = x.toInt() and 0xff
                if (zeros >= 2 && v == 3) {
                    zeros = 0
                    continue
                }
                out.write(v)
                zeros = if (v == 0) zeros + 1 else 0
            }
            d = out.toByteArray()
        }

        fun bit(): Int {
            // Reading past the end throws. interlaced() catches this, so a truncated SPS gives
            // null.
            val v = (d[p shr 3].toInt() shr (7 - (p and 7))) and 1
            p++
            return v
        }

        fun bits(n: Int): Int {
            var v = 0
            for (i in 0 until n) v = (v shl 1) or bit()
            return v
        }

        /**
         * Exp-Golomb: n leading zeros, then n more bits. For 00111, n = 2 and the value is 3 +
         * 0b11 = 6.
         */
        fun ue(): Int {
            var zeros = 0
            while (bit() == 0) zeros++
            return (1 shl zeros) - 1 + bits(zeros)
        }

        /**
         * Maps 1→1, 2→-1, 3→2, 4→-2; 0 stays 0.
         */
        fun se(): Int {
            val v = ue()
            return if ((v and 1) == 1) (v + 1) / 2 else -(v / 2)
        }
    }

    class Cam(val key: String, val name: String, val stream: String) {
        var codec = ""; var w = 0; var h = 0; var decoder = ""
        var fps = 0.0
        var mbps = 0.0
        var gopMs = 0L // durée du GOP mesurée — la seule chose qui dise smart codec ou pas
        var at = 0L
        /** « Smart codec » probable : images clés espacées de plus de 2,5 s. */
        val smart: Boolean get() = gopMs > 2_500L
        fun line() = "%s (%s) : %s %d×%d · %.0f i/s · %.1f Mb/s · image clé %s%s · %s".format(
            Locale.FRANCE,
            name, stream, codec, w, h, fps, mbps,
            if (gopMs > 0) "%.1f s".format(Locale.FRANCE, gopMs / 1000.0) else "?",
            if (smart) " (Smart Codec / H.265+ probable)" else "", decoder,
        )
        fun json() = JSONObject().put("name", name).put("stream", stream).put("codec", codec)
            .put("w", w).put("h", h).put("fps", fps).put("mbps", mbps)
            .put("gop", gopMs).put("decoder", decoder).put("at", at)
    }

    class Tv(val name: String) {
        var codec = ""; var w = 0; var h = 0; var interlaced: Boolean? = null
        var fps = 0f; var hdr = false; var at = 0L
        // Horodatage du marquage « lourd » (0 = non marqué), voir tvHeavy.
        var heavyAt = 0L
        fun line() = "$name : $codec ${w}×$h" +
            (if (fps > 0f) " · %.0f i/s".format(Locale.FRANCE, fps) else "") +
            " · " + when (interlaced) { true -> "ENTRELACÉ"; false -> "progressif"; else -> "balayage ?" } +
            if (hdr) " · HDR" else ""
        fun json() = JSONObject().put("name", name).put("codec", codec).put("w", w).put("h", h)
            .put("fps", fps.toDouble())
            .put("interlaced", interlaced ?: JSONObject.NULL)
            .put("hdr", hdr).put("at", at).put("heavy2At", heavyAt)
    }

    private fun saveMaybe(force: Boolean = false) {
        // Nothing is written before init() has supplied a context.
        val ctx = app ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastSave < 30_000L) return
        // Updated before writing, so a failed write still waits 30 s before the next unforced
        // attempt.
        lastSave = now
        try {
            val cj = JSONObject(); cams.forEach { (k, v) -> cj.put(k, v.json()) }
            val tj = JSONObject(); tvs.forEach { (k, v) -> tj.put(k, v.json()) }
            ctx.getSharedPreferences("streamprofiles", Context.MODE_PRIVATE).edit()
                .putString("cams", cj.toString()).putString("tvs", tj.toString()).apply()
        } catch (_: Exception) { }
    }

}
