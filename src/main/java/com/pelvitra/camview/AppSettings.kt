package com.pelvitra.camview

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** Réglages persistants (SharedPreferences). */
class AppSettings(
    var displayName: String = "",
    var tourSeconds: Int = 15,
    var mosaicSubStream: Boolean = true,
    var fillTiles: Boolean = false,
    var tileMode: Int = 2,   // 0 Large / 1 Medium / 2 Small
    // Moteur vidéo : 0=lecteur Android, 1=MediaCodec vers texture,
    // 2=MediaCodec vers Surface (low-latency), 3=MediaCodec BUFFERMODE_BLOCK.
    var videoEngine: Int = 0,
    var showNames: Boolean = false,
    var barAutoHide: Boolean = false,    // masquer automatiquement la barre d'état
    var autostart: Boolean = false,      // lancement automatique au démarrage de l'appareil
    var kiosk: Boolean = false,          // mode kiosque (verrou nav + éviter la veille)
    var pinHash: String = "",           // hash du PIN parental (persisté)
    var language: String = "fr",         // fr / en / ar
    var bigTileMain: Boolean = true,    // en large taille, la caméra principale est en grand au-dessus
    var startScreen: String = "home",   // écran au lancement : home (écran d'accueil) / mosaic (mosaïque directe)
    var wizardDone: Boolean = false,    // assistant de premier lancement déjà vu
    // Identité de l'INSTALLATEUR (contacts d'assistance)
    var installerName: String = "NOVASEC",
    var installerPhone: String = "",
    var installerWhatsapp: String = "",
    var installerWeb: String = "novasec.example",
    var installerEmail: String = "",
    var screensaverMin: Int = 10,       // veille après N minutes sans activité (0 = jamais)
    var maxLive: Int = 0,                // 0 = auto ; sinon limite réglable (caméras affichées à la fois)
    var streamMode: Int = 0,             // ► Forcer le mode de flux : 0 Auto / 1 Sous-flux (basse déf.) / 2 Flux principal
    var showResources: Boolean = true,   // ► Afficher la ligne « ressources »
    var tvAutoPlay: Boolean = true,      // ► Lire automatiquement la caméra en grand (téléviseur)
    // ► RÉGLAGES EXPERT
    var interlacedTest: Int = 0,        // 0=auto / 1=forcer oui / 2=forcer non
    var textSize: Int = 1,             // 0=petit / 1=normal / 2=grand (taille du texte globale)
    var homeOneScreen: Boolean = true,  // accueil tout sur un écran (sinon on défile pour tout voir)
    var homeRecents: Boolean = false,   // accueil : bandeau des caméras récentes
    var webEnabled: Boolean = true,     // serveur web local
    var webCode: Boolean = false,       // exiger le code d'accès pour la télécommande web
    var expert: Boolean = false,        // afficher les réglages avancés (Expert) dans les Réglages
    var uiNew: Boolean = false,         // nouvelle interface du lecteur si vrai, ancienne si faux
    var uiOffered: Boolean = false,     // bannière « essayer le nouveau design » déjà montrée
) {

    /** Titre affiché : le nom personnalisé s'il est renseigné, sinon la marque par défaut. */
    val title: String
        get() = displayName.ifBlank { "NovaCam" }

    /** Copie partageable des réglages SOFT uniquement (jamais le PIN ni les hash sensibles). */
    @Throws(JSONException::class)
    fun toShareJson(): JSONObject = JSONObject()
        .put("displayName", displayName)
        .put("tourSeconds", tourSeconds)
        .put("mosaicSubStream", mosaicSubStream)
        .put("fillTiles", fillTiles)
        .put("tileMode", tileMode)
        .put("videoEngine", videoEngine)
        .put("showNames", showNames)
        .put("barAutoHide", barAutoHide)
        .put("language", language)
        .put("bigTileMain", bigTileMain)
        .put("startScreen", startScreen)
        .put("installerName", installerName)
        .put("installerPhone", installerPhone)
        .put("installerWhatsapp", installerWhatsapp)
        .put("installerWeb", installerWeb)
        .put("installerEmail", installerEmail)

    /** Applique un export (fusion soft + contacts installateur). Ignore PIN/kiosque/autostart. */
    fun applyShareJson(o: JSONObject) {
        displayName = o.optString("displayName", displayName)
        // Every key falls back to the current value, so a partial export changes only the settings
        // it contains. The tour interval is clamped to 5–600 seconds: an imported 2 becomes 5 and
        // 900 becomes 600.
        tourSeconds = o.optInt("tourSeconds", tourSeconds).coerceIn(5, 600)
        mosaicSubStream = o.optBoolean("mosaicSubStream", mosaicSubStream)
        fillTiles = o.optBoolean("fillTiles", fillTiles)
        // Tile mode is held to the three sizes 0–2 and the engine to the four values 0–3, matching
        // the ranges that load() enforces.
        tileMode = o.optInt("tileMode", tileMode).coerceIn(0, 2)
        videoEngine = o.optInt("videoEngine", videoEngine).coerceIn(0, 3)
        showNames = o.optBoolean("showNames", showNames)
        barAutoHide = o.optBoolean("barAutoHide", barAutoHide)
        language = L.norm(o.optString("language", language))
        bigTileMain = o.optBoolean("bigTileMain", bigTileMain)
        // Only the exact string "mosaic" selects the mosaic; any other value, including "Mosaic",
        // becomes "home". So only the two known screens can be stored from an import.
        startScreen = if (o.optString("startScreen", startScreen) == "mosaic") "mosaic" else "home"
        installerName = o.optString("installerName", installerName)
        installerPhone = o.optString("installerPhone", installerPhone)
        installerWhatsapp = o.optString("installerWhatsapp", installerWhatsapp)
        installerWeb = o.optString("installerWeb", installerWeb)
        installerEmail = o.optString("installerEmail", installerEmail)
    }

    // Writes every field, including PIN hash, kiosk and autostart, which the share export leaves
    // out. apply() updates the in-memory preferences at once and writes to disk asynchronously, so
    // a load() right after sees the new values.
    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("displayName", displayName).putInt("tourSeconds", tourSeconds)
            .putBoolean("mosaicSubStream", mosaicSubStream).putBoolean("fillTiles", fillTiles).putInt("tileMode", tileMode)
            .putInt("videoEngine", videoEngine)
            .putBoolean("showNames", showNames).putBoolean("barAutoHide", barAutoHide)
            .putBoolean("autostart", autostart).putBoolean("kiosk", kiosk).putString("pinHash", pinHash)
            .putString("language", language).putBoolean("bigTileMain", bigTileMain)
            .putString("startScreen", startScreen).putBoolean("wizardDone", wizardDone)
            .putString("installerName", installerName).putString("installerPhone", installerPhone)
            .putString("installerWhatsapp", installerWhatsapp).putString("installerWeb", installerWeb)
            .putString("installerEmail", installerEmail).putInt("screensaverMin", screensaverMin)
            .putInt("maxLive", maxLive).putInt("streamMode", streamMode).putBoolean("showResources", showResources)
            .putBoolean("tvAutoPlay", tvAutoPlay).putInt("interlacedTest", interlacedTest)
            .putInt("textSize", textSize)
            .putBoolean("homeOneScreen", homeOneScreen).putBoolean("homeRecents", homeRecents)
            .putBoolean("webEnabled", webEnabled).putBoolean("webCode", webCode)
            .putBoolean("expert", expert).putBoolean("uiNew", uiNew)
            .putBoolean("uiOffered", uiOffered)
            .apply()
    }

    companion object {
        /**
         * The same file name is used by save, load and textScale. Renaming it would leave
         * previously stored settings unread.
         */
        private const val PREFS = "camview_settings"

        /** Étiquettes affichées dans les réglages (0/1/2). */
        val TEXT_SIZES = arrayOf("Petit", "Normal", "Grand")
        /** Échelle appliquée à toute l'interface selon [textSize]. */
        private val TEXT_SCALES = floatArrayOf(0.9f, 1.0f, 1.12f)

        /** Échelle de police globale (préférence « Texte ») — Normal=1,00, Petit=0,90,
         *  Grand=1,12. */
        fun textScale(ctx: Context): Float = runCatching {
            // A stored size outside 0–2 is clamped before indexing, for example 5 gives index 2
            // and scale 1.12. Any failure while reading gives the Normal scale 1.0.
            TEXT_SCALES[ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("textSize", 1).coerceIn(0, 2)]
        }.getOrDefault(1f)

        /** Langue du système (mappée sur nos langues fr/en/ar), utilisée tant que
         *  l'utilisateur n'a pas encore choisi. */
        fun systemLanguage(): String {
            // Only the language code is compared, so regional locales such as fr-CA or ar-EG still
            // map to fr or ar.
            val l = Locale.getDefault().language.lowercase()
            // Every other system language falls back to English.
            return when (l) { "fr" -> "fr"; "ar" -> "ar"; else -> "en" }
        }

        fun load(ctx: Context): AppSettings {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The engine is clamped to 0–3 and passed to VideoTextureView.setEngine on every load,
            // before the settings object is built.
            val engine = p.getInt("videoEngine", 0).coerceIn(0, 3).also { VideoTextureView.setEngine(it) }
            // Language uses a null default so that "never chosen" stays distinct from a stored
            // value. The system language applies only until a choice has been saved. Tile mode and
            // text size are clamped here, while the remaining integers are taken as stored.
            return AppSettings(
                displayName = p.getString("displayName", "") ?: "",
                tourSeconds = p.getInt("tourSeconds", 15),
                mosaicSubStream = p.getBoolean("mosaicSubStream", true),
                fillTiles = p.getBoolean("fillTiles", false),
                tileMode = p.getInt("tileMode", 2).coerceIn(0, 2),
                videoEngine = engine,
                showNames = p.getBoolean("showNames", false),
                barAutoHide = p.getBoolean("barAutoHide", false),
                autostart = p.getBoolean("autostart", false),
                kiosk = p.getBoolean("kiosk", false),
                pinHash = p.getString("pinHash", "") ?: "",
                language = p.getString("language", null) ?: systemLanguage(),
                bigTileMain = p.getBoolean("bigTileMain", true),
                startScreen = p.getString("startScreen", "home") ?: "home",
                wizardDone = p.getBoolean("wizardDone", false),
                installerName = p.getString("installerName", "NOVASEC") ?: "NOVASEC",
                installerPhone = p.getString("installerPhone", "") ?: "",
                installerWhatsapp = p.getString("installerWhatsapp", "") ?: "",
                installerWeb = p.getString("installerWeb", "novasec.example") ?: "",
                installerEmail = p.getString("installerEmail", "") ?: "",
                screensaverMin = p.getInt("screensaverMin", 10),
                maxLive = p.getInt("maxLive", 0),
                streamMode = p.getInt("streamMode", 0),
                showResources = p.getBoolean("showResources", true),
                tvAutoPlay = p.getBoolean("tvAutoPlay", true),
                interlacedTest = p.getInt("interlacedTest", 0),
                textSize = p.getInt("textSize", 1).coerceIn(0, 2),
                homeOneScreen = p.getBoolean("homeOneScreen", true),
                homeRecents = p.getBoolean("homeRecents", false),
                webEnabled = p.getBoolean("webEnabled", true),
                webCode = p.getBoolean("webCode", false),
                expert = p.getBoolean("expert", false),
                // uiNew n'est pas relu : toujours faux au chargement.
                uiNew = false,
                uiOffered = p.getBoolean("uiOffered", false),
            )
        }

        /**
         * Fixed path in the app's private files directory. The file may not exist, so callers must
         * check before reading it.
         */
        fun logoFile(ctx: Context) = File(ctx.filesDir, "logo.png")
    }
}
