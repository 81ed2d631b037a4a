package com.pelvitra.camview.lic

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaDrm
import android.provider.Settings
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Licence hors ligne : un code texte → des droits signés.
 *
 * ------------------------------ LE CODE ---------------------------------
 *   GC1<base32 de (corps || signature)>
 *   corps (v1) = [version=1][flags][caméras][nb appareils][jours émis, 2 o]
 *                [hash email 6 octets][appareils, 5 o chacun]
 *   v2 ajoute deux octets : [jour de fin] juste AVANT les appareils.
 *   flags bit0 = Plus.
 *   signature = ECDSA P-256 / SHA-256, format brut r||s (64 octets),
 *   vérifiée avec la clé PUBLIQUE intégrée ci-dessous.
 *
 * ------------------------------- L'APPAREIL --------------------------------
 *   Code d'appareil = 8 caractères base32 (40 bits) tirés du SHA-256
 *   d'ANDROID_ID, ou de l'id Widevine si ANDROID_ID est inutilisable.
 */
object License {

    /** Clé publique P-256 (SPKI X.509) qui vérifie les codes. */
    private const val PUB_HEX =
        "3059301306072a8648ce3d020106082a8648ce3d03010703420004" +
        "219fe24eaa722532be69af20339f8a23e5f7fed71769ce1c52523976b21fdc4e" +
        "83977c78a99f3a353f5ef8216d5b62077ea57e987e23bb771df7bd4cd1e5f7d1"
    /** Surcharge de test de la clé publique. */
    @JvmStatic @Volatile var testPubHex: String? = null
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    // ===================================================================
    // Appareil
    // ===================================================================
    fun deviceCode(ctx: Context): String {
        val androidId = androidId(ctx)
        // Widevine is tried only for an unusable ANDROID_ID. If it is also unavailable, the
        // unusable ID is hashed anyway.
        if (!goodId(androidId)) widevineCode()?.let { return it }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("camview:$androidId".toByteArray())
        // 5 bytes = 40 bits = exactly 8 base32 chars, with no padding bits.
        return toBase32(digest.copyOf(5))
    }

    /** Identifiant matériel des DRM (Widevine), secours quand ANDROID_ID est inutilisable.
     *  → 8 chars base32 (40 bits) ; null si indisponible. */
    fun widevineCode(): String? {
        // An empty string means a previous attempt found no id, so MediaDrm is not opened again.
        // null means it has not been tried yet.
        wvCache?.let { return it.ifEmpty { null } }
        // An empty test override counts as absent.
        var id: ByteArray? = testWidevine?.takeIf { it.isNotEmpty() }?.toByteArray()
        if (id == null)
            id = runCatching {
                val drm = MediaDrm(UUID(-1301668207276963122L, -6645017420763422227L))
                // The DRM session is released even when reading the property throws.
                try { drm.getPropertyByteArray("deviceUniqueId").takeIf { it.isNotEmpty() } }
                finally { runCatching { drm.release() } }
            }.getOrNull()
        val code = id?.let {
            // The "camview-wv:" salt differs from the "camview:" used for ANDROID_ID, so the two
            // derivations never share input.
            val d = MessageDigest.getInstance("SHA-256").digest("camview-wv:".toByteArray() + it)
            toBase32(d.copyOf(5))
        }
        wvCache = code ?: ""
        return code
    }

    /** Surcharge de test de l'id Widevine. */
    @JvmStatic @Volatile var testWidevine: String? = null
    @Volatile private var wvCache: String? = null

    /** Les codes d'appareil valables ici (ANDROID_ID + Widevine, dédupliqués) — pour la validation. */
    fun deviceCodes(ctx: Context): Set<String> = setOfNotNull(deviceCode(ctx), widevineCode())

    /** Rejette les ANDROID_ID inutilisables : trop court, la valeur connue 9774d56d682e549c,
     *  ou uniquement des zéros. */
    private fun goodId(id: String): Boolean =
        id.length >= 8 && id != "9774d56d682e549c" && id.any { it != '0' }

    @SuppressLint("HardwareIds")
    private fun androidId(ctx: Context): String =
        runCatching { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull().orEmpty()

    // ===================================================================
    // Décodage
    // ===================================================================
    class Info(
        val plus: Boolean,
        val cams: Int,
        val devices: List<String>,  // codes d'appareil ; vide = valable partout
        val issuedDays: Int,
        val emailHash: String,      // 6 octets en hex
        val endDay: Int? = null     // jours depuis 2026-01-01 = DERNIER jour valable ; null = à vie
    ) {
        val lifetime get() = endDay == null
        fun endsAt(): Long? = endDay?.let {
            // In local time, this is the start of the day after endDay. With endDay 0, the whole
            // of day 0 is still valid.
            Calendar.getInstance().run { clear(); set(2026, 0, 1); add(Calendar.DAY_OF_YEAR, it + 1); timeInMillis }
        }
        fun expired(nowMs: Long): Boolean = endsAt()?.let { nowMs >= it } ?: false
        // For example, 36 h left gives (129600000-1)/86400000 = 1, and exactly 24 h gives 0. Once
        // the licence has ended, the result is 0. A lifetime licence gives -1.
        fun daysLeft(nowMs: Long): Int = endsAt()?.let { ((maxOf(it - nowMs, 0L) - 1) / 86_400_000L).toInt() } ?: -1
        fun endLabel(): String? = endsAt()?.let {
            // The end instant is midnight after the last day, so one millisecond earlier formats
            // the last valid day.
            SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(it - 1))   // dernier jour INCLUS
        }
        fun coversDevice(code: String): Boolean =
            devices.isEmpty() || devices.any { it.equals(code, ignoreCase = true) }
        /** Caméra en direct = capacité Plus. */
        fun allowsLive(): Boolean = plus
    }

    sealed class Result {
        class Ok(val info: Info) : Result()
        class Bad(val why: String) : Result()
    }

    /**
     * Spaces and newlines are stripped and the code is uppercased, so "gc1…" pasted with line
     * breaks still matches the uppercase alphabet and prefix.
     */
    fun parse(rawCode: String): Result {
        val code = rawCode.trim().uppercase().replace(" ", "").replace("\n", "")
        if (!code.startsWith("GC1")) return Result.Bad("Ce n'est pas un code OrvelCam (il commence par GC1-)")
        val data = try { fromBase32(code.substring(3)) }
        catch (_: Throwable) { return Result.Bad("Code illisible : vérifiez les lettres") }
        // 64 signature bytes plus the 12-byte v1 header with zero devices is the smallest valid
        // code. This also guarantees that body[0..11] exist before they are read.
        if (data.size < 64 + 12) return Result.Bad("Code incomplet")
        val body = data.copyOf(data.size - 64)
        val sig = data.copyOfRange(data.size - 64, data.size)
        val version = body[0]
        if (version != 1.toByte() && version != 2.toByte())
            return Result.Bad("Version de code inconnue : mettez OrvelCam à jour")
        val headerLen = if (version == 2.toByte()) 14 else 12   // v2 = v1 + jour de fin (2 octets)
        val nb = body[3].toInt() and 0xff
        // The exact length is checked before the signature, so trailing or missing device entries
        // are refused and the later reads at headerLen + 5*i stay in range. For v2 it also
        // guarantees that body[12..13] exist.
        if (body.size != headerLen + 5 * nb) return Result.Bad("Code incomplet")
        // The signature covers the whole body, so flags, camera count, end day and devices cannot
        // be edited without this failing.
        if (!verify(body, sig)) return Result.Bad("Code refusé : il a été modifié ou n'est pas de ORVELAN")
        val devices = (0 until nb).map { i ->
            toBase32(body.copyOfRange(headerLen + 5 * i, headerLen + 5 * i + 5))
        }
        val days = ((body[4].toInt() and 0xff) shl 8) or (body[5].toInt() and 0xff)
        val hash = body.copyOfRange(6, 12).joinToString("") { "%02x".format(it) }
        val endDay = if (version == 2.toByte())
            ((body[12].toInt() and 0xff) shl 8) or (body[13].toInt() and 0xff)
        else null
        return Result.Ok(Info(plus = body[1].toInt() and 1 == 1, cams = body[2].toInt() and 0xff,
            devices = devices, issuedDays = days, emailHash = hash, endDay = endDay))
    }

    private fun verify(body: ByteArray, sig: ByteArray): Boolean = try {
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(hex(testPubHex ?: PUB_HEX)))
        val v = Signature.getInstance("SHA256withECDSA")
        v.initVerify(pub); v.update(body)
        v.verify(rawToDer(sig))
    } catch (t: Throwable) { Diag.log("Licence : vérification impossible (${t.javaClass.simpleName})"); false }
    // ---- signature brute r||s → DER ----
    private fun rawToDerInt(i: ByteArray): ByteArray {
        // Leading zero bytes are dropped, and a zero integer still needs one byte.
        var b = i.dropWhile { it == 0.toByte() }.toByteArray()
        if (b.isEmpty()) b = byteArrayOf(0)
        // A high bit would make the DER INTEGER negative, so 0x00 is prepended. For example, r
        // starting 0x80 becomes 33 bytes.
        if (b[0].toInt() and 0x80 != 0) b = byteArrayOf(0) + b
        return byteArrayOf(0x02, b.size.toByte()) + b
    }
    private fun rawToDer(sig: ByteArray): ByteArray {
        // Each INTEGER is at most 35 bytes, so inner is at most 70 and fits a single-byte DER
        // length.
        val inner = rawToDerInt(sig.copyOfRange(0, 32)) + rawToDerInt(sig.copyOfRange(32, 64))
        return byteArrayOf(0x30, inner.size.toByte()) + inner
    }

    // ===================================================================
    // Stockage + cache + droits effectifs
    // ===================================================================
    private const val PREFS = "lic"
    fun stored(ctx: Context): String? = ctx.getSharedPreferences(PREFS, 0).getString("code", null)

    @Volatile private var cacheCode: String? = null
    @Volatile private var cacheInfo: Info? = null
    @Volatile private var cacheDev: String? = null

    /** Droits du code stocké s'il couvre cet appareil, sinon null. Revalide si le code change. */
    fun current(ctx: Context): Info? {
        val stored = stored(ctx) ?: return null
        // The device code is computed once per process, and only testReset clears it.
        val dev = cacheDev ?: deviceCode(ctx).also { cacheDev = it }
        // While a test key is set, the cache is skipped so each call re-verifies.
        if (stored == cacheCode && testPubHex == null) return cacheInfo
        val info = (parse(stored) as? Result.Ok)?.info?.takeIf { info ->
            // Compare aussi aux autres codes de l'appareil (dont Widevine).
            info.coversDevice(dev) || deviceCodes(ctx).any { info.coversDevice(it) }
        }
        // A null result is cached too, so an invalid code is not re-parsed on every call. Expiry
        // is not rechecked here.
        cacheCode = stored; cacheInfo = info
        return info
    }

    fun testReset() { cacheCode = null; cacheInfo = null; cacheDev = null; wvCache = null }

    /** Valide et enregistre le code. Retourne null si OK, sinon la raison en français. */
    fun activate(ctx: Context, raw: String): String? {
        val r = parse(raw)
        if (r is Result.Bad) {
            Diag.log("Licence : code refusé — ${r.why}")
            return r.why
        }
        val info = (r as Result.Ok).info
        val dev = deviceCode(ctx)
        // ANDROID_ID + Widevine : les deux sont acceptés
        if (!info.coversDevice(dev) && deviceCodes(ctx).none { info.coversDevice(it) }) {
            Diag.log("Licence : code valable mais pour d'autres appareils (${info.devices.joinToString()}) ; celui-ci : $dev")
            return "Ce code est lié à d'autres appareils. Donnez le code de cet appareil ($dev) à votre installateur."
        }
        if (info.expired(System.currentTimeMillis())) {
            Diag.log("Licence : code valable mais terminé le ${info.endLabel()}")
            return L.f("Ce code est terminé depuis le %s : il faut un nouveau code.", info.endLabel() ?: "")
        }
        // Le code est enregistré sans espaces autour et en majuscules.
        ctx.getSharedPreferences(PREFS, 0).edit().putString("code", raw.trim().uppercase()).apply()
        // Clearing the cache makes the next current() parse the new code.
        cacheCode = null; cacheInfo = null
        // Nouveau code : les avis de fin déjà enregistrés sont oubliés.
        ctx.getSharedPreferences(PREFS, 0).edit().remove("endNotice").remove("endedNotice").apply()
        Diag.log("Licence : activée — ${info.cams} caméras · ${if (info.plus) "plus" else "play"} · ${
            if (info.devices.isEmpty()) "tout appareil" else "${info.devices.size} appareil(s)"} · ${
            info.endLabel()?.let { "jusqu'au $it" } ?: "à vie"}")
        return null
    }
    fun remove(ctx: Context) {
        // cacheDev is kept because the device code does not depend on the licence.
        ctx.getSharedPreferences(PREFS, 0).edit().remove("code").apply()
        cacheCode = null; cacheInfo = null
    }
    fun label(ctx: Context): String {
        val info = current(ctx) ?: return if (stored(ctx) != null) "code présent mais non valable ici" else "aucune"
        return "${info.cams} caméras · ${if (info.plus) "plus" else "play"} · ${
            if (info.devices.isEmpty()) "tout appareil" else "${info.devices.size} appareil(s)"} · ${
            info.endLabel()?.let { "jusqu'au $it" } ?: "à vie"}"
    }

    // ===================================================================
    // Outils binaires
    // ===================================================================
    private fun toBase32(b: ByteArray): String {
        val sb = StringBuilder(); var acc = 0; var bits = 0
        for (x in b) {
            acc = (acc shl 8) or (x.toInt() and 0xff); bits += 8
            while (bits >= 5) { bits -= 5; sb.append(ALPHABET[(acc shr bits) and 31]) }
        }
        // Leftover bits are left-aligned into a final char padded with zeros.
        if (bits > 0) sb.append(ALPHABET[(acc shl (5 - bits)) and 31])
        return sb.toString()
    }
    private fun fromBase32(s: String): ByteArray {
        val out = ByteArrayOutputStream(); var acc = 0; var bits = 0
        for (c in s) {
            // Characters outside the alphabet, such as '-', are skipped rather than rejected.
            val v = ALPHABET.indexOf(c); if (v < 0) continue
            acc = (acc shl 5) or v; bits += 5
            // Trailing bits that do not form a full byte are dropped.
            if (bits >= 8) { bits -= 8; out.write((acc shr bits) and 0xff) }
        }
        return out.toByteArray()
    }
    /**
     * This expects an even-length string, so "3059" gives [0x30, 0x59].
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
