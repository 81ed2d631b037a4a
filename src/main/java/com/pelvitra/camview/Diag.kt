package com.pelvitra.camview

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.text.Regex

/** Journal d'incidents : 1000 lignes au plus, les plus récentes en tête,
 *  persisté dans diag.log. */
object Diag {
    private val lines = ArrayList<String>()
    private const val MAX = 1000
    /**
     * SimpleDateFormat is not thread-safe. It is only used under the lines lock.
     */
    private val fmt = SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE)

    @Volatile private var file: java.io.File? = null
    private var deviceLogged = false
    // Créds/URL sensibles, redactés AVANT toute écriture (log ET affichage viewer).
    private val CREDS = Regex("://[^\\s]*?@(?=[\\w.\\-\\[\\]:]+(?:[/?#\\s]|$))") // user:mdp@ / creds-only@
    private val SECRET_PARAM = Regex("(?i)(password|passwd|pass|pwd|token|username|user)=[^&\\s]*")
    private val CRED_PATH = Regex("/(live|movie|series|timeshift)/[^/\\s]+/[^/\\s]+/") // /user/pass/
    private val BOT = Regex("bot\\d+:[\\w-]+")

    /** Applique toutes les passes de redaction (idempotent). */
    fun redact(msg: String): String = msg
        .replace(CREDS, "://***@")
        .replace(SECRET_PARAM) { "${it.groupValues[1]}=***" }
        .replace(CRED_PATH, "/$1/***/***/")
        .replace(BOT, "bot***")

    /** Charge le journal persistant du stockage privé (une fois). */
    fun init(ctx: android.content.Context) {
        DemoCam.init(ctx)
        // A second init returns here, after DemoCam.init. That keeps the crash handler from being
        // chained twice.
        if (file != null) return
        val f = java.io.File(ctx.applicationContext.filesDir, "diag.log")
        synchronized(lines) {
            file = f
            try {
                // The file is stored newest first, so take(MAX) keeps the most recent lines.
                if (f.exists()) f.readLines().take(MAX).forEach { lines.add(it) }
            } catch (_: Exception) {}
        }
        // Marqueur de session : sépare les lancements successifs dans le journal.
        log("— Lancement de l'application —")
        // Charge le calibrage appris, surveille l'écran, puis lance la
        // certification de la box EN ARRIÈRE-PLAN : le libellé n'est logué que
        // si la box n'est pas certifiée.
        try {
            // Each startup step is isolated so one failure does not stop the rest of init.
            com.pelvitra.camview.profile.Learned.load(ctx)
        } catch (_: Throwable) {
        }
        try {
            DisplayWatch.start(ctx)
        } catch (_: Throwable) {
        }
        // Runs on its own thread so Trust.get does not block init. Its failures are swallowed.
        Thread({
            try {
                val t = com.pelvitra.camview.profile.Trust.get(ctx.applicationContext)
                if (!t.certified) log("Box : " + t.label())
            } catch (_: Throwable) {
            }
        }, "trust").start()
        CrashGuard.init(ctx)
        try { // reprend le profil de box enregistré (décodeurs matériels, mix refusé)
            val bp = com.pelvitra.camview.profile.BoxProfile.load(ctx)
            if (bp != null) {
                bp.hwTotal().takeIf { it > 0 }?.let { CamPlayer.setHwTotalMeasured(it) }
                CamPlayer.setMixRefused(bp.mixRefused())
            }
        } catch (_: Throwable) {}
        // The previous handler is kept and called last, so normal crash handling still runs.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Toute exception levée ici est avalée pour que le handler
            // précédent soit toujours appelé.
            try {
                CrashGuard.crash(e)
                val cause = e.cause
                log("PLANTAGE : ${e.javaClass.simpleName}: ${e.message} @ " +
                    e.stackTrace.take(6).joinToString(" < ") +
                    (if (cause != null)
                        " · causé par ${cause.javaClass.simpleName}: ${cause.message} @ " +
                            cause.stackTrace.take(3).joinToString(" < ")
                    else ""))
                saveNow() // pas de writer différé : le processus meurt juste après
            } catch (_: Throwable) {}
            prev?.uncaughtException(t, e)
        }
    }

    /** Ajout (file d'écriture en arrière-plan pour ne jamais bloquer le chemin). */
    fun log(msg: String) {
        synchronized(lines) {
            lines.add(0, "${fmt.format(Date())}  ${redact(msg)}")
            // The oldest entries sit at the tail and are dropped first.
            while (lines.size > MAX) lines.removeAt(lines.size - 1)
        }
        // Each task rewrites the whole file, so a later write supersedes an earlier one. A
        // rejected task is ignored.
        try { writer.execute { saveNow() } } catch (_: Exception) {}
    }

    /** Écriture synchrone immédiate. */
    fun flush() { saveNow() }

    private fun saveNow() {
        // The snapshot is taken under the lock and the file is written outside it, so log() never
        // waits on I/O.
        val out = synchronized(lines) { lines.joinToString("\n") }
        try { file?.writeText(out) } catch (_: Exception) {}
    }

    /**
     * A single thread keeps queued writes in submission order.
     */
    private val writer = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** Contenu affichable / exportable. */
    fun text(): String = synchronized(lines) {
        if (lines.isEmpty()) L.t("Aucun incident enregistré depuis le lancement de l'application.")
        else lines.joinToString("\n")
    }

    /** Vide le journal (mémoire + fichier). */
    fun clear() {
        // The empty state is also written to the file.
        synchronized(lines) { lines.clear() }
        try { writer.execute { saveNow() } } catch (_: Exception) {}
    }

    /** Profil de la box (modèle, Android, décodeurs H.264/H.265) — logué UNE
     *  fois par run. */
    fun logDevice() {
        if (deviceLogged) return
        deviceLogged = true
        val sb = StringBuilder(
            "Box : ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} " +
                "(${android.os.Build.HARDWARE}), Android ${android.os.Build.VERSION.RELEASE}"
        )
        try {
            val codecs = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
                .codecInfos.filter { !it.isEncoder }
            for (mime in arrayOf("video/avc", "video/hevc")) {
                val caps = codecs.filter { ci -> ci.supportedTypes.any { it.equals(mime, true) } }
                    .mapNotNull { ci ->
                        try {
                            // If this throws, the codec is left out of the list rather than
                            // aborting the whole report.
                            val v = ci.getCapabilitiesForType(mime).videoCapabilities
                            val res = "${ci.name} ≤ ${v.supportedWidths.upper}×${v.supportedHeights.upper}" +
                                if (v.isSizeSupported(3840, 2160)) " (4K ok)" else " (pas de 4K)"
                            res
                        } catch (_: Exception) {
                            null
                        }
                    }
                sb.append("\n   ").append(if (mime.endsWith("avc")) "H.264" else "H.265").append(" : ")
                sb.append(if (caps.isEmpty()) "AUCUN décodeur" else caps.joinToString(" | "))
            }
        } catch (e: Exception) {
            // Any failure while listing codecs still leaves the model line to be logged.
            sb.append("\n   décodeurs : lecture impossible (${e.message})")
        }
        log(sb.toString())
    }
}
