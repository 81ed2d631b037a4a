package com.pelvitra.camview.profile

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.HdrConversionMode
import android.media.MediaDrm
import android.os.Build
import android.view.Display
import java.util.UUID

/**
 * OBJECTIF : répondre "est-ce une box certifiée / une vraie plateforme à jour ?" en
 * DÉTECTANT les signes contraires.
 *
 * On ne peut PAS GARANTIR la certification, mais on collecte des signaux qui la trahissent :
 *  - cohérence version ↔ API ↔ patch de sécurité,
 *  - présence des services Google (GMS),
 *  - niveau Widevine (L1 = matériel/renforcé, L3 = logiciel),
 *  - empreinte de build (test-keys = signature non officielle).
 * [certified] tourne à vrai seulement si AUCUN signe contraire n'est détecté.
 */
object Trust {

    class Info(
        val certified: Boolean,
        val signs: List<String>,
        val widevine: String,
        val playServices: Boolean
    ) {
        fun label(): String = buildString {
            append(if (certified) "box certifiée (aucun signe contraire)"
                   else "box NON certifiée : ${signs.joinToString(", ")}")
            append(" · Widevine ").append(widevine)
            append(" · services Google ").append(if (playServices) "présents" else "absents")
        }
    }

    @Volatile private var cached: Info? = null

    fun get(ctx: Context): Info = cached ?: compute(ctx).also { cached = it }

    /** Version Android majeure → plage d'apiLevel attendue pour cette version. */
    private val API = mapOf(
        "7" to 24..25, "8" to 26..27, "9" to 28..28, "10" to 29..29, "11" to 30..30,
        "12" to 31..32, "13" to 33..33, "14" to 34..34, "15" to 35..35, "16" to 36..36
    )

    private fun compute(ctx: Context): Info {
        val signs = mutableListOf<String>()

        // Cohérence versionRelease ↔ apiLevel.
        val major = (Build.VERSION.RELEASE ?: "").substringBefore('.').trim()
        // An unknown major version (outside 7–16, or a non-numeric release) gives null, which
        // skips this check and the patch-year check.
        val expected = API[major]
        if (expected != null && Build.VERSION.SDK_INT !in expected)
            signs.add("Android « ${Build.VERSION.RELEASE} » annoncé mais API ${Build.VERSION.SDK_INT} réelle")

        // L'année du patch de sécurité doit correspondre à la version d'Android.
        val patch = try { Build.VERSION.SECURITY_PATCH ?: "" } catch (_: Throwable) { "" }
        // The patch string starts with the year. If it is empty or not numeric, the year is null
        // and the check is skipped.
        val patchYear = patch.take(4).toIntOrNull()
        val first = expected?.first ?: 0
        // The minimum year is the release year of the major version. For example, Android 10
        // gives 2019 and Android 13 gives 2022. An unknown version gives 0.
        val minYear = if (first >= 24) major.toInt() + 2009 else 0
        // One year of slack: with a minimum of 2021, only patch years up to 2019 are flagged.
        if (patchYear != null && minYear > 0 && patchYear < minYear - 1)
            signs.add("correctif de sécurité $patch trop ancien pour Android ${Build.VERSION.RELEASE}")

        // Empreinte / tags de build = signature non officielle.
        val fp = Build.FINGERPRINT ?: ""
        if (fp.contains("test-keys")) signs.add("signature système « test-keys »")
        val tags = Build.TAGS ?: ""
        if (tags.contains("test-keys")) signs.add("tags « test-keys »")

        // Services Google : leur absence est un signe contraire.
        val gms = try { ctx.packageManager.getPackageInfo("com.google.android.gms", 0); true }
                  catch (_: Throwable) { false }
        if (!gms) signs.add("services Google absents")

        val wv = widevine()
        // "?" means the query failed, so it is not counted as a sign.
        if (wv == "L3" || wv == "absent") signs.add("Widevine $wv")

        return Info(signs.isEmpty(), signs, wv, gms)
    }

    /** Niveau de sécurité Widevine via MediaDrm. */
    private fun widevine(): String = try {
        val wv = UUID(-1301668207276963122L, -6645017420763422227L)
        if (!MediaDrm.isCryptoSchemeSupported(wv)) "absent"
        else MediaDrm(wv).run {
            // The finally releases the MediaDrm even if reading the property throws, and errors
            // from release are ignored.
            try { getPropertyString("securityLevel") } finally {
                @Suppress("DEPRECATION") runCatching { release() }
            }
        } ?: "?"
    } catch (_: Throwable) { "?" }

    // ---------- HDR ----------

    /** Résumé HDR : quels formats la box annonce + conversion active (API 34). */
    fun hdrLabel(ctx: Context): String = try {
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
        val caps = if (Build.VERSION.SDK_INT >= 24) display.hdrCapabilities else null
        val types = caps?.supportedHdrTypes?.map {
            when (it) {
                Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "Dolby Vision"
                Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
                Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"
                Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10+"
                else -> "type $it"
            }
        }.orEmpty()
        val hdr = if (types.isEmpty()) "sortie SDR seulement" else "HDR : ${types.joinToString(", ")}"
        // Mode de conversion HDR appliqué par l'OS.
        val conv = if (Build.VERSION.SDK_INT >= 34) runCatching {
            when (dm.hdrConversionMode.conversionMode) {
                HdrConversionMode.HDR_CONVERSION_PASSTHROUGH -> "conversion : passthrough"
                HdrConversionMode.HDR_CONVERSION_SYSTEM -> "conversion : système"
                HdrConversionMode.HDR_CONVERSION_FORCE -> "conversion : forcée SDR"
                else -> "conversion : ?"
            }
        }.getOrDefault("") else ""
        "$hdr${if (conv.isNotEmpty()) " · $conv" else ""}"
    } catch (_: Throwable) { "?" }
}
