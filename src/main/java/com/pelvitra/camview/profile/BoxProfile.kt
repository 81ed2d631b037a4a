package com.pelvitra.camview.profile

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaFormat
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Profil de la box, persisté : ce que le banc d'essai a mesuré + ce qu'on
 * sait d'elle (puce, plans vidéo, défauts).
 */
class BoxProfile(
    val fingerprint: String,        // empreinte Android au moment du test
    val model: String,              // ex. "Skyworth RTD1325"
    val chip: String,               // ex. "Realtek RTD1325 (mthgame rtd1325)"
    val sdk: Int,                   // SDK_INT
    val at: Long,                   // horodatage du banc (ms)
    val ms: Long,                   // durée du banc (ms)
    val partial: Boolean,           // banc interrompu → info partielle
    val series: List<BoxBench.Series>, // les séries mesurées, TELLES QUELLES
    val planes: Int,                // plans vidéo matériels (-1 = inconnu)
    val planesNote: String,         // note sur ce qu'on sait des plans vidéo
    val defects: List<String>,      // défauts connus du matériel/logiciel
) {
    /**
     * This returns the first series with that key, or null if there is none.
     */
    fun count(key: String): Int? = series.firstOrNull { it.key == key }?.count

    /** Résumé court pour l'interface. */
    fun summary(): String {
        fun c(k: String) = count(k)?.toString() ?: "?"
        // Without a mix series the whole suffix is dropped, whereas the other counts show "?".
        val mix = count("hw_mix_576p")?.let { ", ensemble ×$it" } ?: ""
        return "matériel H.265 576p ×${c("hw_hevc_576p")}, H.264 576p ×${c("hw_avc_576p")}, " +
            "H.265 4K ×${c("hw_hevc_4K")}$mix · " +
            "logiciel H.264 576p ×${c("sw_avc_576p")}, H.265 576p ×${c("sw_hevc_576p")}"
    }

    /** Nombre de flux de l'ensemble matériel mesuré au banc (0 s'il n'a pas été mesuré), borné par Learned.cap. */
    fun hwTotal(): Int = Learned.cap(series.firstOrNull { it.key == "hw_mix_576p" && it.measured }?.count ?: 0)

    /** L'ensemble matériel a été mesuré et REFUSÉ au banc d'essai (0 flux). */
    fun mixRefused(): Boolean = series.firstOrNull { it.key == "hw_mix_576p" }?.let { it.measured && it.count == 0 } == true

    /** Récapitulatif lisible pour l'onglet Diagnostic. */
    fun diagLines(): List<String> {
        val out = ArrayList<String>()
        // Integer division truncates, so 1999 ms shows as "1 s".
        out.add("Mesuré le ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(at))} en ${ms / 1000} s" +
            (if (partial) " (interrompu : mesure partielle)" else "") +
            " · $model · $chip · Android $sdk")
        out.add("Décodeurs qui tiennent la cadence en même temps (25 i/s ; 20 i/s en 4K) :")
        for (s in series) {
            out.add("  ${s.label} : ${s.count}" +
                (if (s.fps1 > 0) " (un seul : ${s.fps1} i/s)" else "") +
                " — arrêt : ${s.stop}")
        }
        // Both 0 and -1 are shown as unknown.
        out.add("Plans vidéo matériels : ${if (planes > 0) planes.toString() else "inconnu"}" +
            (if (planesNote.isNotEmpty()) " — $planesNote" else ""))
        if (defects.isEmpty()) out.add("Défauts connus : aucun")
        else { out.add("Défauts connus :"); for (d in defects) out.add("  • $d") }
        return out
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("fingerprint", fingerprint).put("model", model).put("chip", chip)
        .put("sdk", sdk).put("at", at).put("ms", ms).put("partial", partial)
        .put("planes", planes).put("planesNote", planesNote)
        .put("defects", JSONArray(defects))
        .put("series", JSONArray(series.map {
            JSONObject().put("key", it.key).put("label", it.label).put("count", it.count)
                .put("max", it.maxTried).put("stop", it.stop).put("fps1", it.fps1)
        }))

    companion object {
        // This single private file holds both the "profile" and the "skipped" entries.
        private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("boxprofile", Context.MODE_PRIVATE)

        fun load(ctx: Context): BoxProfile? = try {
            // Any failure here gives null, such as malformed JSON or a series without "key".
            prefs(ctx).getString("profile", null)?.let { fromJson(JSONObject(it)) }
        } catch (_: Exception) { null }

        @Throws(JSONException::class)
        fun save(ctx: Context, p: BoxProfile) {
            // Un vrai profil remplace le « passé » : on efface aussi la notation « pas de banc ».
            prefs(ctx).edit().putString("profile", p.toJson().toString()).remove("skipped").apply()
        }

        /**
         * Faut-il lancer (la proposition puis) le banc d'essai ?
         * Oui si aucun profil, ou si l'image Android a changé depuis le dernier profil —
         * sauf si l'utilisateur l'a DÉCLINÉ pour cette version (notation `skipped`).
         */
        fun needsBench(ctx: Context): Boolean {
            val fp = Build.FINGERPRINT ?: ""
            // The declined fingerprint is checked before loading the profile, so declining
            // suppresses the bench even when no profile has ever been saved.
            if (prefs(ctx).getString("skipped", "") == fp) return false
            // A missing or unreadable profile returns null from load, which counts as needing a
            // bench.
            val p = load(ctx) ?: return true
            return p.fingerprint != fp
        }

        /** L'utilisateur a décliné le banc (ou voulu le passer) pour CETTE version d'Android. */
        fun skip(ctx: Context) {
            // Only this fingerprint is remembered. After an Android image update the fingerprint
            // differs, so needsBench can propose the bench again.
            prefs(ctx).edit().putString("skipped", Build.FINGERPRINT ?: "").apply()
        }

        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): BoxProfile {
            val arr = o.optJSONArray("series") ?: JSONArray()
            val list = ArrayList<BoxBench.Series>(arr.length())
            for (i in 0 until arr.length()) {
                // Only "key" is required, and getString throws without it. Missing label, count,
                // max, stop and fps1 fall back to "" or 0. The "max" entry holds maxTried.
                val s = arr.getJSONObject(i)
                list.add(BoxBench.Series(
                    s.getString("key"), s.optString("label"), s.optInt("count"),
                    s.optInt("max"), s.optString("stop"), s.optInt("fps1")))
            }
            val da = o.optJSONArray("defects") ?: JSONArray()
            val defects = ArrayList<String>(da.length())
            for (i in 0 until da.length()) defects.add(da.getString(i))
            return BoxProfile(
                o.optString("fingerprint"), o.optString("model"), o.optString("chip"),
                o.optInt("sdk"), o.optLong("at"), o.optLong("ms"), o.optBoolean("partial"),
                list, o.optInt("planes", -1), o.optString("planesNote"), defects)
        }

        /**
         * Famille de la puce déduite du nom du codec matériel et du
         * « Hardware » d'Android.
         */
        fun chipFamily(): String {
            val hw = (Build.HARDWARE ?: "").lowercase(Locale.ROOT)
            // The HEVC decoder is probed first, and AVC is the fallback. Both are probed at
            // 704×576. If neither is found, only Build.HARDWARE decides.
            val enc = (BoxBench.hwName(MediaFormat.MIMETYPE_VIDEO_HEVC, 704, 576)
                ?: BoxBench.hwName(MediaFormat.MIMETYPE_VIDEO_AVC, 704, 576) ?: "").lowercase(Locale.ROOT)
            // The first matching branch wins. A codec name matching an earlier family overrides a
            // hardware prefix matching a later one.
            val fam = when {
                enc.contains("realtek") || hw.startsWith("rtd") -> "Realtek"
                enc.contains("amlogic") || hw.contains("amlogic") -> "Amlogic"
                enc.contains("mtk") || enc.contains("mediatek") || hw.startsWith("mt") -> "MediaTek"
                enc.contains("rockchip") || hw.startsWith("rk") -> "Rockchip"
                enc.contains("allwinner") || hw.startsWith("sun") -> "Allwinner"
                enc.contains("nvidia") || hw.contains("tegra") -> "Nvidia"
                else -> "inconnue"
            }
            // The lowercased hardware name is appended in parentheses, and only when it is
            // non-empty.
            return fam + (if (hw.isNotEmpty()) " ($hw)" else "")
        }

        /**
         * Ce qu'on SAIT des puces testées — connaissance écrite à la main :
         * plans vidéo, note et défauts connus.
         */
        private fun known(family: String, sdk: Int): Triple<Int, String, List<String>> = when {
            // The family passed in carries a " (hardware)" suffix from chipFamily, so it is
            // matched by prefix, not by equality.
            family.startsWith("Realtek") -> Triple(1,
                "connu (Skyworth RTD1325, 29/10 : une 4K composée par la carte graphique reste noire)",
                listOf("décodeur logiciel : marge d'alignement 704 → 768 (bande verte) — masquée par l'appli",
                       "décodeur matériel qui peut se dérégler (couleurs roses jusqu'au redémarrage) après certaines chaînes TV",
                       "fermeture des décodeurs lente : ouverture une par une"))
            family.startsWith("Amlogic") -> Triple(-1, "à confirmer",
                listOfNotNull("décodeur logiciel : marge d'alignement (bande verte) — masquée par l'appli",
                       "refus d'une 4K quand beaucoup d'autres décodeurs sont ouverts (Mi Box 4)",
                       if (sdk < 29) "moteur Surface : vidéo placée hors de sa case (Android $sdk) — moteur Texture utilisé" else null))
            family.startsWith("Allwinner") -> Triple(-1,
                "à confirmer (box H313 et clé S-One, 04/11)",
                listOf("capacités très variables selon le modèle (même nom de puce sun50iw9p1) : la box H313 ne tenait qu'1 flux H.265 et aucune 4K, la clé S-One en tient 4 et une 4K → se fier au banc d'essai, pas au nom de la puce",
                       "décodeur logiciel vers l'écran capricieux sur la box H313 (sortie annoncée 320×240) : « décodeur bloqué » possible"))
            else -> Triple(-1, "puce pas encore testée", emptyList())
        }

        /**
         * Construit le profil à partir des séries mesurées par le banc
         * et de ce qu'on sait de la famille de puce.
         */
        fun fromBench(ctx: Context, series: List<BoxBench.Series>, ms: Long, partial: Boolean): BoxProfile {
            val family = chipFamily()
            val (planes, note, defects) = known(family, Build.VERSION.SDK_INT)
            return BoxProfile(
                Build.FINGERPRINT ?: "", "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                family, Build.VERSION.SDK_INT, System.currentTimeMillis(), ms, partial,
                series, planes, note, defects)
        }
    }
}
