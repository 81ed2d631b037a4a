package com.pelvitra.camview

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelvitra.camview.events.AlertOverlay
import com.pelvitra.camview.profile.Learned

/**
 * Détecte au lancement suivant un arrêt anormal : trace Java d'un crash, ou processus
 * disparu alors qu'une activité était visible (fg resté à true). Si l'arrêt est arrivé
 * peu après l'ouverture, on bascule en MODE SANS ÉCHEC : aucune vidéo n'est lancée
 * automatiquement et un message explique pourquoi.
 */
object CrashGuard {
    private var prefs: SharedPreferences? = null
    @Volatile private var inited = false

    // Nombre d'activités visibles, tenu à jour par visible().
    private var started = 0

    // Mode sans échec : aucune vidéo ne se lance automatiquement.
    @Volatile
    var safe: Boolean = false
        private set

    // Message à afficher dans l'app si safe (null sinon).
    @Volatile
    var notice: String? = null

    // Dernier écran affiché.
    private var screen = ""

    /** Plus grand nombre de décodeurs matériels ouverts à la fois pendant ce lancement. */
    @Volatile private var maxHwSeen = 0

    private val main by lazy { Handler(Looper.getMainLooper()) }
    private const val BEAT_MS = 5000L
    private val beat = object : Runnable {
        override fun run() {
            // Once no activity is visible the beat stops and does not post itself again.
            if (started <= 0) return
            val openNow = runCatching { CamPlayer.hwActiveCount() }.getOrDefault(0)
            if (openNow > maxHwSeen) maxHwSeen = openNow
            // commit writes synchronously, so a silent stop loses at most the last 5 s.
            prefs?.edit()
                ?.putLong("beat", System.currentTimeMillis())
                ?.putString("screen", screen)
                // Temps depuis le démarrage de la box : s'il est plus petit au lancement
                // suivant, la box a redémarré.
                ?.putLong("beatUp", SystemClock.elapsedRealtime())
                ?.putInt("hwNow", openNow)
                ?.putInt("maxHw", maxHwSeen)
                ?.putString("decs", runCatching { CamPlayer.decoderSummary() }.getOrDefault(""))
                ?.commit()
            main.postDelayed(this, BEAT_MS)
        }
    }

    // Arrêt dans les 90 s après l'ouverture : mode sans échec au lancement suivant.
    private const val EARLY_MS = 90_000L

    /** Cause du dernier arrêt selon Android (API 30+), chaîne vide si elle n'est pas
     *  disponible. */
    private fun exitReason(ctx: Context): String = if (Build.VERSION.SDK_INT >= 30) runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the most recent exit record is read; pid 0 means any process of this app.
        val exit = am.getHistoricalProcessExitReasons(null, 0, 1).firstOrNull()
            ?: return@runCatching ""
        // Première ligne de la trace qui désigne le code en cause (pile Java ou native,
        // message d'abort, signal).
        val stackLine = runCatching {
            exit.traceInputStream?.use { ins ->
                val buf = ByteArray(6000)
                // A single read of up to 6000 bytes, so only the start of the trace is searched.
                // ISO_8859_1 maps every byte to a char, so decoding cannot fail.
                val n = ins.read(buf)
                if (n > 0) String(buf, 0, n, Charsets.ISO_8859_1) else ""
            }.orEmpty().lineSequence().map { it.trim() }.firstOrNull {
                it.startsWith("at ") || it.startsWith("#00") || it.contains("Abort message")
                    || it.startsWith("signal ")
            }?.take(160)
        }.getOrNull()
        val quoi = when (exit.reason) {
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "plantage d'une bibliothèque native"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "trop de ressources utilisées"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "mémoire de la box insuffisante"
            ApplicationExitInfo.REASON_ANR -> "écran figé (l'application ne répondait plus)"
            ApplicationExitInfo.REASON_EXIT_SELF -> "l'application s'est fermée elle-même"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "échec au démarrage"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "un service du système dont l'appli dépend s'est arrêté"
            ApplicationExitInfo.REASON_SIGNALED -> "arrêt par un signal (${exit.status})"
            ApplicationExitInfo.REASON_USER_REQUESTED,
            ApplicationExitInfo.REASON_USER_STOPPED -> "arrêt demandé par l'utilisateur ou le système"
            ApplicationExitInfo.REASON_CRASH -> "plantage Java"
            else -> "raison ${exit.reason}"
        }
        " · Android : $quoi${exit.description?.takeIf { it.isNotBlank() }?.let { " « ${it.take(120)} »" }.orEmpty()}" +
            (stackLine?.let { " · $it" }.orEmpty())
    }.getOrDefault("") else ""

    fun init(ctx: Context) {
        // Later calls do nothing, so a second call cannot erase the previous launch's data.
        if (inited) return
        inited = true
        val p = ctx.applicationContext.getSharedPreferences("crashguard", Context.MODE_PRIVATE)
        prefs = p

        val prevStart = p.getLong("startAt", 0)
        val crashAt = p.getLong("crashAt", 0)
        // A crash counts only if it was recorded at or after the previous start; crashAt is reset
        // to 0 on every start, so an older trace is never blamed again.
        val prevCrash = prevStart > 0 && crashAt >= prevStart

        // Arrêt brutal : crash (trace Java) OU processus disparu alors qu'une activité
        // était visible (fg jamais effacé).
        val prevFg = p.getBoolean("fg", false)
        val beat = p.getLong("beat", 0)
        // fg is cleared when the last activity hides, so fg still true means the process vanished
        // while something was on screen.
        val deadAbruptly = prevCrash || (prevStart > 0 && prevFg)
        if (deadAbruptly) {
            // Un crash est daté par son instant ; un processus disparu par son dernier
            // battement (au plus 5 s avant l'arrêt).
            val deathApprox = if (prevCrash) crashAt else maxOf(beat, prevStart)
            val lifespanS = ((deathApprox - prevStart) / 1000).coerceAtLeast(0)
            val screen = p.getString("screen", "")?.takeIf { it.isNotBlank() } ?: "?"
            val cause = if (prevCrash) p.getString("crash", "").orEmpty()
            else "arrêt sans message d'erreur (mémoire pleine, ou plantage d'un composant " +
                 "vidéo du système)"
            // Example: start at 1,000 ms and last beat at 61,000 ms gives 60,000 ms, under 90,000,
            // so safe mode applies.
            val early = deathApprox - prevStart < EARLY_MS
            val prevDec = p.getInt("maxHw", 0)
            val prevNow = p.getInt("hwNow", -1)
            // Redémarrage de la box : le temps depuis le démarrage est plus petit qu'au
            // dernier battement.
            val beatUp = p.getLong("beatUp", 0)
            // elapsedRealtime restarts at boot. A beat at 3,600,000 ms followed by a launch at
            // 40,000 ms means the box rebooted.
            val rebooted = !prevCrash && beatUp > 0 && SystemClock.elapsedRealtime() < beatUp
            val rebootTxt = if (prevCrash) "" else when {
                rebooted -> " · LA BOX A REDÉMARRÉ"
                beatUp > 0 -> " · le processus seul s'est arrêté (la box n'a pas redémarré)"
                else -> ""
            }
            // Sans trace Java, on demande à Android la raison de l'arrêt.
            val androidWhy = if (prevCrash) "" else exitReason(ctx)
            // Plafond de décodeurs matériels ouverts pendant le lancement précédent.
            val capTxt = if (prevDec > 0)
                " · jusqu'à $prevDec décodeurs matériels ouverts${if (prevNow >= 0) " ($prevNow au dernier battement)" else ""}"
            else ""
            // Décodeurs ouverts au dernier battement.
            val decoders = p.getString("decs", "").orEmpty().let {
                if (it.isNotBlank()) " · décodeurs au dernier battement : $it" else ""
            }
            Diag.log(
                "ARRÊT ANORMAL au lancement précédent, ${lifespanS} s après l'ouverture " +
                "(écran $screen) : $cause$rebootTxt$androidWhy$capTxt$decoders" +
                if (early) " → lancement en MODE SANS ÉCHEC" else ""
            )
            // Arrêt silencieux avec des décodeurs matériels ouverts : on enregistre le
            // plafond atteint.
            if (!prevCrash && prevDec > 0) runCatching {
                Learned.afterSilentStop(ctx, prevDec, CamPlayer.announcedHw())
            }
            if (early) {
                safe = true
                notice = buildString {
                    append(L.t("GraviCam s'est arrêtée au dernier lancement"))
                    append(" (${lifespanS} s, $screen).\n\n")
                    // Only the first 4 lines of the trace go into the notice.
                    append(cause.lineSequence().take(4).joinToString("\n"))
                    append("\n\n")
                    append(L.t("Mode sans échec : aucune vidéo n'est lancée automatiquement. Créez le diagnostic et envoyez-le à votre installateur."))
                }
            }
        }

        // Le mode sans échec reste mémorisé tant que sa notice n'a pas été affichée,
        // 15 minutes au plus.
        val editor = p.edit()
        val now = System.currentTimeMillis()
        // Safe mode decided at this launch is stored as pending, so it still applies if the app
        // stops before the notice is shown.
        if (safe) {
            editor.putString("pending", notice).putLong("pendingAt", now)
        } else {
            val pending = p.getString("pending", null)
            // The pending notice survives for 15 × 60,000 = 900,000 ms after it was stored.
            if (pending != null && now - p.getLong("pendingAt", 0) < 15 * 60_000L) {
                safe = true
                notice = pending
                Diag.log("Mode sans échec maintenu (pas encore affiché à l'écran)")
            } else {
                editor.remove("pending")
            }
        }
        // Every key is reset at each start, so the next launch judges only this run. commit is
        // synchronous so the reset is written before any early death.
        editor
            .putLong("startAt", now)
            .putBoolean("fg", false)
            .remove("crash").putLong("crashAt", 0)
            .putLong("beat", 0)
            .putString("screen", "")
            .putInt("maxHw", 0)
            .putInt("hwNow", -1)
            .putLong("beatUp", 0)
            .putString("decs", "")
            .commit()
    }

    /** Note un nouveau maximum de décodeurs matériels ouverts en même temps. */
    fun hwOpen(open: Int) {
        // The recorded maximum only ever grows during one launch.
        if (open <= maxHwSeen) return
        maxHwSeen = open
        // Enregistré tout de suite : un arrêt silencieux peut survenir avant le prochain
        // battement.
        runCatching { prefs?.edit()?.putInt("maxHw", open)?.apply() }
    }

    /** Enregistre la trace d'un crash (commit synchrone, le processus ne survit pas). */
    fun crash(e: Throwable) {
        val sb = StringBuilder()
        var t: Throwable? = e
        var depth = 0
        // At most 3 throwables from the cause chain, 12 frames for the first and 6 for each cause.
        while (t != null && depth < 3) {
            if (depth > 0) sb.append("\ncausé par ")
            sb.append(t.javaClass.name).append(": ").append(t.message ?: "")
            t.stackTrace.take(if (depth == 0) 12 else 6).forEach { sb.append("\n  at ").append(it) }
            t = t.cause
            depth++
        }
        runCatching {
            prefs?.edit()?.putString("crash", sb.toString())?.putLong("crashAt", System.currentTimeMillis())?.commit()
        }
    }

    fun inApp(): Boolean = started > 0

    /** Dernière activité passée au premier plan (mémorisée par visible()). */
    @Volatile private var topRef: java.lang.ref.WeakReference<Activity>? = null

    /**
     * Returns null when the activity is finishing or no activity is visible.
     */
    fun topActivity(): Activity? = topRef?.get()?.takeIf { !it.isFinishing && started > 0 }

    /** Tient le compte des activités visibles et le dernier écran, met `fg` à jour tout
     *  de suite et relance le battement toutes les 5 s. */
    fun visible(a: Activity, on: Boolean) {
        // Clamped at 0 so an extra hide cannot make the count negative.
        started = (started + if (on) 1 else -1).coerceAtLeast(0)
        if (on) topRef = java.lang.ref.WeakReference(a)
        else if (topRef?.get() === a) topRef = null
        // L'alerte hébergée par cette activité est retirée quand elle disparaît.
        if (!on) runCatching { AlertOverlay.hostGone(a) }
        if (on) screen = a.javaClass.simpleName
        val p = prefs ?: return
        // fg is set to false as soon as nothing is visible, so a normal close is not taken for an
        // abrupt stop.
        p.edit().putBoolean("fg", started > 0).putString("screen", screen)
            .putLong("beat", System.currentTimeMillis()).apply()
        // Removing first keeps exactly one beat pending.
        main.removeCallbacks(beat)
        if (started > 0) main.postDelayed(beat, BEAT_MS)
    }

    /** Remet l'état à zéro pour les tests. */
    @JvmStatic
    fun testReset() { inited = false; safe = false; notice = null; started = 0 }

    /** Quitte le mode sans échec et oublie la notice en attente. */
    fun leaveSafe() {
        safe = false
        // Also drops the pending notice, so the next launch does not restore safe mode.
        shown()
    }

    /** La notice a été affichée : elle n'est plus gardée en attente. */
    fun shown() { runCatching { prefs?.edit()?.remove("pending")?.apply() } }
}
