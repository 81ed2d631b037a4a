/*
 * Fetches a version file at most once a day on a background thread, caches it in preferences, then
 * on the UI thread decides whether to show an update notice for the "site" edition. pending()
 * reads only the cached copy, so it works offline and is reached both after a fetch and when the
 * daily check is skipped. Per-release state in the preferences file limits how often the notice
 * appears, and how() builds the install-instructions dialog.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Vérification de mise à jour depuis le site. Avis discret (style Notice, une fois par
 * version, snooze, silence) + page « Comment » avec QR et mode d'emploi.
 * Jamais bloquant, jamais d'installation sans l'utilisateur.
 */
object UpdateCheck {
    private const val PREFS = "update"

    /**
     * code is compared with the installed versionCode, and the three strings may be empty when
     * absent from the file.
     */
    class Release(val code: Int, val version: String, val text: String, val url: String, val downloader: String)

    @Volatile @JvmStatic var testJson: String? = null   // remplace le fichier téléchargé (tests)
    @Volatile @JvmStatic var testNow: Long? = null      // horloge simulée (tests)
    internal fun now() = testNow ?: System.currentTimeMillis()

    /** Parse le fichier des versions pour l'édition donnée, textes localisés (ou null). */
    fun parse(json: String, edition: String, lang: String): Release? = runCatching {
        // Malformed JSON throws and becomes null through runCatching, and a missing edition object
        // also yields null.
        val ed = JSONObject(json).optJSONObject(edition) ?: return@runCatching null
        val t = ed.optJSONObject("text")
        // The text falls back from the requested language to "en", then "fr", then an empty
        // string.
        var text = t?.optString(lang, "") ?: ""
        if (text.isEmpty()) text = t?.optString("en", "") ?: ""
        if (text.isEmpty()) text = t?.optString("fr", "") ?: ""
        Release(
            ed.optInt("code", 0), ed.optString("version", ""), text,
            ed.optString("url", ""), ed.optString("downloader", "")
        )
    }.getOrNull()

    /** Vérifie (1×/jour) puis propose. */
    fun check(a: Activity) {
        if ("https://updates.example/version.json".isEmpty()) return                // adresse vide : fonction désactivée
        val sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (sp.getBoolean("off", false)) return
        // 24 * 3600_000 ms is one day, and a non-null testJson bypasses this throttle so tests
        // always take the fetch path.
        if (testJson == null && (now() - sp.getLong("checked", 0)) < 24 * 3600_000L) {
            pending(a); return                           // déjà vérifié aujourd'hui : on ré-affiche si besoin
        }
        // The background thread only needs the application context, for reading the version in the
        // User-Agent.
        val ctx = a.applicationContext
        Thread({
            val json = testJson ?: runCatching {
                val c = URL("https://updates.example/version.json").openConnection() as HttpURLConnection
                c.connectTimeout = 6000; c.readTimeout = 6000
                c.setRequestProperty("User-Agent", "GraviCam/${myVersion(ctx).second}")
                try {
                    // A non-200 status or any exception yields null, and the body is capped at
                    // 20000 characters.
                    if (c.responseCode == 200) c.inputStream.bufferedReader().readText().take(20000) else null
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
            // The timestamp is written even when the fetch fails, so retries wait a day, while the
            // previously cached JSON is kept and still used by pending().
            sp.edit().putLong("checked", now()).apply()
            if (json != null) sp.edit().putString("json", json).apply()
            else Diag.log("Mise à jour : fichier des versions non joint")
            // The notice is shown on the UI thread and skipped if the activity is finishing.
            a.runOnUiThread { if (!a.isFinishing) pending(a) }
        }, "update-check").start()
    }

    private fun myVersion(ctx: Context): Pair<Int, String> = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        pi.versionCode to (pi.versionName ?: "")
    }.getOrDefault(0 to "")

    private fun pending(a: Activity) {
        val sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = sp.getString("json", null) ?: return
        val r = parse(json, "site", L.lang) ?: return
        if (r.code <= myVersion(a).first) return          // déjà à jour
        // State is keyed by release code, so a newer release starts again from state 0.
        val st = sp.getInt("st_${r.code}", 0)             // 0 nouveau, 1 vu, 2 fermé définitivement
        if (st == 2) return
        if (st == 1 && now() < sp.getLong("later_${r.code}", Long.MAX_VALUE)) return  // snooze actif
        val site = "https://updates.example/activate".removePrefix("https://").substringBefore('/')
        val shown = Notice.show(
            a, "⬆", L.f("Nouvelle version %s disponible", r.version),
            (if (r.text.isNotEmpty()) r.text + " " else "") +
                L.f("Téléchargez-la sur %s (votre licence et vos caméras sont gardées).", site),
            listOf(
                Notice.Action(L.t("Voir comment"), true) { how(a, r) },
                Notice.Action(L.t("Plus tard")) {
                    // The seven-day snooze is only set from a first showing; from a second showing
                    // "Plus tard" writes nothing.
                    if (st == 0) sp.edit().putLong("later_${r.code}", now() + 7L * 86_400_000L).apply()
                },
                Notice.Action(L.t("Ne plus afficher")) {
                    sp.edit().putBoolean("off", true).apply()
                    Diag.log("Mise à jour : avis désactivés")
                }
            )
        )
        if (shown != null) {
            // A first showing moves the release to state 1 and a second to state 2, so each
            // release is shown at most twice.
            sp.edit().putInt("st_${r.code}", if (st == 0) 1 else 2).apply()
            // A missing snooze time becomes Long.MAX_VALUE, which hides the notice for good,
            // unless a snooze is already stored.
            if (st == 0 && sp.getLong("later_${r.code}", 0L) == 0L)
                sp.edit().putLong("later_${r.code}", Long.MAX_VALUE).apply()
        }
    }

    /** Mode d'emploi de l'installation de la nouvelle version. */
    internal fun how(a: Activity, r: Release) {
        val dp = a.resources.displayMetrics.density
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding((24 * dp).toInt(), (8 * dp).toInt(), (24 * dp).toInt(), 0) }
        if (r.url.isNotEmpty()) {
            // Sizes are in dp, so at density 2.0 the QR image is 400 px square.
            val size = (200 * dp).toInt()
            col.addView(ImageView(a).apply { setImageBitmap(Img.qr(r.url, size)) }, LinearLayout.LayoutParams(size, size))
        }
        val txt = buildString {
            if (r.downloader.isNotEmpty()) append(L.f("Sur la box : appli Downloader, code %s.", r.downloader)).append('\n')
            if (r.url.isNotEmpty()) append(L.t("Ou scannez le QR code et ouvrez le fichier sur la box.")).append('\n').append(r.url).append('\n')
            append(L.t("Installez par-dessus GraviCam, sans la désinstaller : votre licence et vos caméras sont gardées."))
        }
        // The colour is an opaque ARGB value, converted to the signed Int that setTextColor
        // expects.
        col.addView(TextView(a).apply { text = txt; setTextColor(0xFFF2F2F7.toInt()); textSize = 15f; setPadding(0, (12 * dp).toInt(), 0, 0) })
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.f("Nouvelle version %s disponible", r.version))
            .setView(col).setPositiveButton(L.t("Fermer"), null).show()
    }
}
