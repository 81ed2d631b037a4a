/*
 * Decides whether this device has Premium by reading a server-signed ticket from the "premium"
 * preferences, checking its ECDSA signature, and then checking the device code, the re-check
 * deadline and the expiry date. A short local grace period is the fallback when there is no valid
 * ticket. refresh asks Shop for the Google Play purchases and hands them to RefreshCallback, which
 * picks one and calls claim. claim posts that purchase to the licence server on a worker thread,
 * stores the returned ticket or opens a grace period, records a status line, and posts the result
 * back to the main thread. devices and release reuse the purchase token that claim stores.
 */
package com.pelvitra.camview.lic

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.pelvitra.camview.Diag
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

/**
 * « Premium » = un ticket signé par le serveur des licences, valable pour cet appareil,
 * + une période de grâce locale de 3 jours si le serveur est injoignable.
 *
 * Le ticket, en Base64 dans les préférences, est un JSON signé (SHA256withECDSA) :
 *   { "v": 1, "p": produit, "d": appareil, "exp": fin (0 = à vie),
 *     "chk": date limite de re-vérification, "iat": date d'émission }
 * accompagné de la signature en Base64.
 */
object Premium {
    /**
     * Results computed on worker threads are posted through this handler so callers receive them
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Tests Diag : exécute le travail en ligne et remet le résultat de manière synchrone. */
    @JvmStatic @Volatile var testSync: Boolean = false
    /**
     * When testSync is set, the block runs on the caller's own thread, so the network calls in
     * claim, devices and release become blocking.
     */
    private fun work(block: () -> Unit) {
        if (testSync) block() else Thread(block, "premium").start()
    }
    /**
     * Pairs with work: in sync mode the callback runs at once on the same thread, otherwise it is
     * queued on the main looper.
     */
    private fun <T> post(done: (T) -> Unit, value: T) {
        if (testSync) done(value) else main.post { done(value) }
    }

    /** Tests Diag : surcharge du serveur / de la clé / de la date ; null = valeur prod. */
    @JvmStatic @Volatile var testServer: String? = null
    /**
     * Also serves as the key of the parse cache, so changing it makes current verify the stored
     * ticket again.
     */
    @JvmStatic @Volatile var testPubHex: String? = null
    @JvmStatic @Volatile var testNow: Long? = null
    /**
     * Every time check in this object goes through here, so setting testNow fixes the clock.
     */
    internal fun now() = testNow ?: System.currentTimeMillis()

    private const val PREFS = "premium"
    /**
     * 12 h = 43,200,000 ms; refresh skips the whole check while the last server confirmation is
     * younger than this.
     */
    const val REFRESH_MS = 12L * 60 * 60 * 1000   // re-vérification 2×/jour
    /**
     * 3 days = 259,200,000 ms, added to now() by claim when it stores graceUntil.
     */
    const val GRACE_MS = 3L * 24 * 3600 * 1000    // tolérance si le serveur est injoignable
    /**
     * Appears here only in the log line and status text for a 409 reply; the device count itself
     * is enforced by the server.
     */
    const val MAX_DEVICES = 4

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Champs du ticket. */
    class Ticket(
        val product: String,   // premium_annuel | premium_a_vie
        val device: String,
        val expires: Long,     // 0 = à vie
        val checkUntil: Long,  // au-delà, il faut re-confirmer auprès du serveur
        val issued: Long
    ) { val lifetime get() = expires == 0L }

    /**
     * Remembers the last parsed body and the key it was checked with, so repeated current calls
     * skip the signature check.
     */
    @Volatile private var cacheKey: String? = null
    @Volatile private var cacheBody: String? = null
    @Volatile private var cacheTicket: Ticket? = null
    /**
     * Set by the first refresh and cleared only by testReset, so refresh queries Play at most once
     * per process, even when forced.
     */
    @Volatile private var ranThisRun: Boolean = false
    @Volatile private var lastAttempt: Long = 0L

    /** Ticket décodé et authentifié (null si absent, altéré, d'un autre appareil ou expiré). */
    fun current(context: Context): Ticket? {
        val p = prefs(context)
        val t = p.getString("ticket", null) ?: return null
        val s = p.getString("sig", null) ?: return null
        // The cached result is reused only when both the stored body and the active test key
        // match. Otherwise the body is parsed and stored, and a null result for a rejected body is
        // cached as well.
        val tk = (if (t == cacheBody && testPubHex == cacheKey) cacheTicket
        else parseTicket(t, s).also { cacheBody = t; cacheTicket = it; cacheKey = testPubHex })
            ?: return null
        val n = now()
        // The device is compared without regard to case, so a ticket issued for another device
        // code is refused.
        if (!tk.device.equals(License.deviceCode(context), true)) return null
        // checkUntil applies to lifetime tickets too; once it has passed, only a new ticket from
        // claim restores Premium.
        if (n > tk.checkUntil) return null  // plafond : il faut re-confirmer auprès du serveur
        // Annual tickets get one extra day (86,400,000 ms): a ticket with exp at noon Monday stays
        // valid until noon Tuesday. Lifetime tickets (exp 0) skip this check.
        if (!tk.lifetime && n > tk.expires + 86_400_000L) return null  // 1 jour de tolérance
        return tk
    }

    /**
     * The comparison is strict, so grace ends exactly at graceUntil; a missing value reads as 0,
     * which means no grace.
     */
    fun inGrace(context: Context) = now() < prefs(context).getLong("graceUntil", 0L)

    /**
     * A valid ticket's product wins; otherwise graceProduct is returned only while the grace
     * period lasts, else null.
     */
    fun product(context: Context): String? =
        current(context)?.product ?: prefs(context).getString("graceProduct", null)
            .takeIf { inGrace(context) }

    fun lastStatus(context: Context): String? = prefs(context).getString("lastStatus", null)

    /**
     * The signature is checked over the decoded bytes before any JSON is read. The version must be
     * 1, a missing exp or iat reads as 0 (so a ticket with no exp counts as lifetime), and any
     * exception, such as bad Base64 or a missing p, d or chk, gives null.
     */
    internal fun parseTicket(body: String, sig: String): Ticket? = try {
        val data = Base64.decode(body, Base64.NO_WRAP)
        val signature = Base64.decode(sig, Base64.NO_WRAP)
        if (verify(data, signature)) JSONObject(String(data)).let { j ->
            if (j.optInt("v") == 1) Ticket(
                j.getString("p"), j.getString("d"), j.optLong("exp"), j.getLong("chk"), j.optLong("iat")
            ) else null
        } else null
    } catch (_: Throwable) { null }

    /**
     * Builds the X.509 EC public key from the hex string, two characters per byte, and verifies it
     * with SHA256withECDSA; an empty key string or any exception gives false.
     */
    private fun verify(data: ByteArray, sig: ByteArray): Boolean = try {
        val hex = testPubHex ?: PUBLIC_KEY_HEX
        if (hex.isEmpty()) false else {
        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
        )
        java.security.Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key); update(data)
        }.verify(sig)
        }
    } catch (_: Throwable) { false }

    // ---------------------------------------------------------------
    // Appels au serveur des licences
    // ---------------------------------------------------------------

    sealed class Status {
        object Ok : Status()
        /**
         * Carries the device list from a 409 reply, so the caller can offer release on one of the
         * devices.
         */
        class Limit(val devices: List<DeviceInfo>) : Status()
        object NoPurchase : Status()          // Play ne connaît pas cet achat
        object PlayUnavailable : Status()     // Play injoignable → réessai plus tard
        object Offline : Status()             // serveur injoignable
        class Error(val why: String) : Status()
    }

    /**
     * lastSeen comes from the reply's "last" field and is 0 when that field is absent.
     */
    class DeviceInfo(val code: String, val name: String, val lastSeen: Long)

    /**
     * Blocking call, so it is only called inside work. Codes of 400 and above are read from the
     * error stream, an empty or non-JSON reply becomes an empty JSONObject, and connection errors
     * are thrown to the caller.
     */
    internal fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val url = URL((testServer ?: "https://licences.example").trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                // The connect timeout is 8 s and the read timeout is 10 s.
                connectTimeout = 8000; readTimeout = 10000
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return code to try { JSONObject(text) } catch (_: Exception) { JSONObject() }
        } finally { conn.disconnect() }
    }

    /** Interroge Google Play puis fait confirmer le meilleur achat Premium auprès du serveur. */
    fun refresh(context: Context, force: Boolean = false, done: ((Status) -> Unit)? = null) {
        val ctx = context.applicationContext
        val p = prefs(ctx)
        val now = now()
        val last = p.getLong("lastRefresh", 0L)
        // With force false, refresh stops when lastRefresh lies in 1..now, a valid ticket exists
        // and age is under 12 h: confirmed 5 h ago means skipped, 13 h ago means Play is queried.
        // When refresh stops here, done is not called.
        val age = now - last
        // Déjà lancé ce run, ou confirmé récemment : pas de relance.
        if (ranThisRun ||
            (!force && last in 1..now && current(ctx) != null && age < REFRESH_MS)) return
        // The flag is set before the asynchronous query, so a second call made while Play is still
        // answering is also ignored.
        ranThisRun = true
        lastAttempt = now
        val shop = Shop(ctx)
        shop.query(RefreshCallback(ctx, done, p, shop))
    }

    /** Fait confirmer l'achat [owned] par le serveur des licences et enregistre le ticket reçu. */
    fun claim(
        context: Context, owned: Shop.Owned, done: (Status) -> Unit
    ) {
        val ctx = context.applicationContext
        val p = prefs(ctx)
        // The token is saved before the network call, so devices and release can use it even when
        // this claim fails.
        p.edit().putString("token", owned.token).putString("tokenProduct", owned.product).apply()
        work {
            val status = try {
                val (code, res) = post("/v1/claim", JSONObject()
                    .put("pkg", ctx.packageName).put("product", owned.product)
                    .put("token", owned.token).put("device", License.deviceCode(ctx))
                    .put("name", "${Build.MANUFACTURER} ${Build.MODEL}".trim()))
                when (code) {
                    200 -> {
                        val tk = res.getString("ticket")
                        val sg = res.getString("sig")
                        val parsed = parseTicket(tk, sg)
                        // The ticket is stored only if its signature checks out and it names this
                        // device; storing it also ends any grace period.
                        if (parsed != null && parsed.device.equals(License.deviceCode(ctx), true)) {
                            p.edit().putString("ticket", tk).putString("sig", sg)
                                .putLong("lastRefresh", now()).remove("graceUntil").remove("graceProduct").apply()
                            Diag.log("Premium : ${label(parsed)} confirmé par le serveur (appareil ${parsed.device})")
                            Status.Ok
                        } else Status.Error("ticket refusé (signature)")
                    }
                    409 -> Status.Limit(devices(res.optJSONArray("devices")))
                    // The server does not accept the purchase, so the stored ticket is removed and
                    // current returns null from then on.
                    402, 404 -> {
                        p.edit().remove("ticket").remove("sig").apply()
                        Status.NoPurchase
                    }
                    in 500..599 -> Status.Offline
                    else -> Status.Error("serveur : réponse ${code}")
                }
            } catch (_: Exception) { Status.Offline }
            // Grace is granted only when there is no valid ticket and this token has never had
            // grace, because graceToken records it. A failure at time t gives grace until t + 3
            // days, and later failures with the same token do not extend it.
            if ((status is Status.Offline || status is Status.Error) && current(ctx) == null &&
                p.getString("graceToken", null) != owned.token) {
                p.edit().putLong("graceUntil", now() + GRACE_MS)
                    .putString("graceProduct", owned.product)
                    .putString("graceToken", owned.token).apply()
                Diag.log("Premium : serveur injoignable → Premium provisoire 3 jours " +
                    "(achat ${owned.product} vu sur Google Play)")
            }
            if (status is Status.Limit) Diag.log("Premium : limite de $MAX_DEVICES appareils atteinte pour cet achat")
            // The status text is saved before the callback runs, so lastStatus already reflects
            // this result.
            note(ctx, statusText(status))
            post(done, status)
        }
    }

    private fun statusText(status: Status): String = when (status) {
        Status.Ok -> "confirmé"
        is Status.Limit -> "limite de $MAX_DEVICES appareils atteinte"
        Status.NoPurchase -> "achat non reconnu par Google"
        Status.PlayUnavailable -> "Google Play ne répond pas"
        Status.Offline -> "serveur des licences injoignable"
        is Status.Error -> status.why
    }

    /**
     * Writes the message together with the time in lastStatusAt.
     */
    internal fun note(ctx: Context, msg: String?) {
        prefs(ctx).edit().putString("lastStatus", msg)
            .putLong("lastStatusAt", now()).apply()
    }

    /** Liste des appareils renvoyée par le serveur (vide si absente). */
    internal fun devices(array: JSONArray?): List<DeviceInfo> =
        (0 until (array?.length() ?: 0)).map { i ->
            val j = array!!.getJSONObject(i)
            // Missing fields become "" or 0. A null array gives the range 0 until 0, so the !! is
            // never reached.
            DeviceInfo(j.optString("device"), j.optString("name"), j.optLong("last"))
        }

    /**
     * Without a stored token, done(null) runs at once on the caller's thread. Null is also
     * returned for a non-200 reply or a network failure.
     */
    fun devices(context: Context, done: (List<DeviceInfo>?) -> Unit) {
        val ctx = context.applicationContext
        val p = prefs(ctx)
        val token = p.getString("token", null) ?: return done(null)
        work {
            val list = try {
                val (code, res) = post("/v1/devices", JSONObject()
                    .put("pkg", ctx.packageName).put("product", p.getString("tokenProduct", ""))
                    .put("token", token).put("device", License.deviceCode(ctx)))
                if (code == 200) devices(res.optJSONArray("devices")) else null
            } catch (_: Exception) { null }
            post(done, list)
        }
    }

    /** null = retiré ; sinon message d'erreur. */
    fun release(context: Context, device: String, done: (String?) -> Unit) {
        val ctx = context.applicationContext
        val p = prefs(ctx)
        // Without a stored token, the error is returned at once on the caller's thread, with no
        // request made.
        val token = p.getString("token", null) ?: return done("aucun achat")
        work {
            val err = try {
                val (code, _) = post("/v1/release", JSONObject()
                    .put("pkg", ctx.packageName).put("product", p.getString("tokenProduct", ""))
                    .put("token", token).put("device", License.deviceCode(ctx))
                    .put("remove", device))
                // A 200 reply gives null for success, 429 gives the monthly limit message, and any
                // other code is echoed back.
                when (code) {
                    200 -> null.also { Diag.log("Premium : appareil $device retiré de l'achat") }
                    429 -> "trop de retraits ce mois-ci"
                    else -> "réponse $code"
                }
            } catch (_: Exception) { "serveur injoignable" }
            post(done, err)
        }
    }

    /**
     * The date is formatted as dd/MM/yyyy with the French locale in the device's default time
     * zone.
     */
    fun label(ticket: Ticket): String = if (ticket.lifetime) "Premium à vie" else
        "Premium 1 an (jusqu'au ${java.text.SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(java.util.Date(ticket.expires))})"

    /**
     * The first 4 bytes of the SHA-256 of the UTF-8 bytes give 8 hex characters.
     */
    fun short(s: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .take(4).joinToString("") { "%02x".format(it) }

    /** Tests Diag : remet Premium à zéro (prefs + état des relances). */
    fun testReset(context: Context) {
        // Clears every preference of this file, including the token and grace data, and resets the
        // in-memory run state.
        prefs(context).edit().clear().apply()
        cacheBody = null; cacheTicket = null; ranThisRun = false; lastAttempt = 0
    }

    /**
     * Clé publique du serveur des licences (encodée X.509 en hexadécimal).
     * La clé privée correspondante reste sur le serveur et ne doit jamais figurer dans l'app.
     */
    private const val PUBLIC_KEY_HEX =
        "3059301306072a8648ce3d020106082a8648ce3d03010703420004c8187dcdde3a5380d8aa6492e0b7c82249af33630953566ce7975cdc22be2440460d67229b33c44ae3de8411e214d6c2b90f41eb7094cf5cca8f11b384dda56a"
}
