package com.pelvitra.camview.cap

import android.content.Context
import com.pelvitra.camview.Diag

/**
 * Optimisation basée sur les pertes mesurées par flux (débit entrant vs sortant) :
 *
 *  - pertes sur 3 fenêtres consécutives → descendre d'un cran ;
 *  - pas de perte pendant 20 min → remonter d'un cran ;
 *  - pas de décision pendant un zapping, écart mini entre deux changements.
 */
object AutoTune {
    /** i/s des paliers ; niveau 0 = cadence d'origine. */
    val STEPS = listOf(25, 20, 15, 12, 10, 8)

    /** Perte TV au-dessus de laquelle la fenêtre est mauvaise (fraction). */
    private const val LOSS_BAD = 0.20

    /** Fenêtre de mesure. */
    private val windowMs: Long get() = if (testFast) 1_000L else 10_000L
    /** Pas de changement pendant une zap TV (les cams se coupent, faux creux). */
    private val zapGuardMs: Long get() = if (testFast) 2_000L else 15_000L
    /** Écoute continue exigée avant de remonter d'un cran. */
    private val raiseAfterMs: Long get() = if (testFast) 20_000L else 20 * 60_000L
    /** Écart mini entre deux changements. */
    private val minGapMs: Long get() = if (testFast) 3_000L else 60_000L
    /** Fenêtres de perte consécutives exigées avant de baisser (anti faux creux). */
    private val badNeeded: Int get() = 3

    /** Dernière fenêtre mesurée, pour le statut du menu. */
    @Volatile var lastWindow: String = ""; private set

    private class Sample(val inFps: Double, val outFps: Double, val timeMs: Long)
    private val streams = java.util.concurrent.ConcurrentHashMap<String, Sample>()

    /** Mode test : délais raccourcis et journal de chaque fenêtre. */
    @JvmStatic var testFast = false

    /**
     * Mode test : pertes simulées par flux, en fraction 0..1.
     * Quand non null, le débit sortant = inFps × (1 − simu) au lieu du débit réel —
     * même chaîne qu'en production (record → tick). Null en utilisation normale.
     */
    @JvmStatic var testLoss: ((String) -> Double)? = null

    /** L'utilisateur zappe : ne rien changer avant zapGuardMs (les cams coupent). */
    @Volatile private var lastZapAt = 0L
    fun zapped() { lastZapAt = System.currentTimeMillis() }

    /** Enregistre les débits mesurés d'un flux. */
    fun record(name: String, inFps: Double, outFps: Double) {
        val loss = testLoss
        // In test mode the measured outFps is replaced by the simulated loss.
        streams[name] = Sample(inFps, if (loss != null) inFps * (1.0 - loss(name)) else outFps, System.currentTimeMillis())
    }

    /** Oublie les mesures d'un flux. */
    fun forget(name: String) { streams.remove(name) }

    /** Caméras de la vue en cours, seules cibles. */
    @Volatile private var liveCams: List<com.pelvitra.camview.Camera> = emptyList()
    @Volatile private var tvOn = false
    fun setLive(cams: List<com.pelvitra.camview.Camera>, tv: Boolean) { liveCams = cams; tvOn = tv }

    fun clearLive() { liveCams = emptyList(); tvOn = false; badWindows = 0; goodSince = 0L }

    /** Préférences de l'optimisation (palier courant). */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("tuner", Context.MODE_PRIVATE)

    /** Palier courant (index STEPS). Persiste entre les vues. */
    fun level(ctx: Context): Int = prefs(ctx).getInt("level", 0).coerceIn(0, STEPS.size - 1)

    /**
     * Aligne le palier sur une cadence réglée : premier palier <= fps,
     * sinon le palier le plus bas.
     */
    fun setLevelFps(ctx: Context, fps: Int) {
        // STEPS is descending, so this picks the highest step not above fps. Example: 18 gives
        // index 2 (15 i/s), 5 gives -1, which falls back to the last step.
        var lvl = STEPS.indexOfFirst { it <= fps }
        if (lvl < 0) lvl = STEPS.size - 1
        prefs(ctx).edit().putInt("level", lvl).apply()
    }

    /** Remet l'auto à zéro : oublie le palier mémorisé et les compteurs de fenêtres. */
    fun reset(ctx: Context) {
        prefs(ctx).edit().remove("level").apply()
        badWindows = 0
        goodSince = 0L
    }

    private var lastChange = 0L
    private var goodSince = 0L
    private var badWindows = 0
    private var lastRaiseAt = 0L
    /** Blocage de la remontée après une baisse suivant de près une remontée. Epoch ms. */
    @Volatile private var raiseBlockedUntil = 0L
    @Volatile private var running = false

    /** Évalue une fenêtre de mesure et baisse ou remonte le palier si besoin. */
    fun tick(ctx: Context) {
        if (!StreamTuner.auto(ctx)) return
        val now = System.currentTimeMillis()
        // Ne garder que les échantillons récents.
        val fresh0 = streams.filterValues { now - it.timeMs < windowMs + 3_000 }
        // La TV est comptée à part des caméras.
        val tvSample = fresh0["TV"]
        // Streams under 3 i/s in are ignored, so near-idle cameras don't count as lossy.
        val fresh = fresh0.filterKeys { it != "TV" }.filterValues { it.inFps >= 3.0 }
        if (fresh.isEmpty() && tvSample == null) return

        // A TV stream under 3 i/s counts as no loss.
        val rawTvLoss = tvSample
            ?.takeIf { it.inFps >= 3.0 }
            ?.let { lossOf(it) } ?: 0.0
        val tvLoss = rawTvLoss
        val lossyCams = fresh.values.count { lossOf(it) > 0.25 }
        // Cameras allowed to lose before the window counts as bad: a quarter of the cameras,
        // rounded up, at least 2. Example: 12 cameras give 3, 4 cameras give 2.
        val lossyAllowed = maxOf(2, (fresh.size + 3) / 4)
        val bad = tvLoss > LOSS_BAD || lossyCams >= lossyAllowed
        val zapping = now - lastZapAt < zapGuardMs
        lastWindow = "TV perte %.0f %% · caméras en perte %d/%d%s".format(
            java.util.Locale.FRANCE, rawTvLoss * 100, lossyCams, fresh.size,
            if (zapping) " · zapping" else "")
        if (testFast) Diag.log("Optimisation mesurée (fenêtre) : " + lastWindow +
                " · perte=" + bad + " · fenêtres ${badWindows + if (bad) 1 else 0} · flux ${streams.size}")
        if (zapping) return            // les cams se coupent : pas de décision
        if (bad) {
            badWindows++; goodSince = 0
            if (badWindows >= badNeeded) {
                // The counter resets even when lower() refuses because of the gap or a running
                // apply.
                badWindows = 0
                lower(ctx, lastWindow)
            }
        } else {
            badWindows = 0
            if (goodSince == 0L) goodSince = now
            else if (now - goodSince > raiseAfterMs && now - lastChange > raiseAfterMs) {
                raise(ctx)
            }
        }
    }

    /** Perte d'un flux : écart entre débit entrant et sortant, bornée à 0..1. */
    private fun lossOf(s: Sample): Double =
        if (s.inFps > 0) (1.0 - (s.outFps / s.inFps)).coerceIn(0.0, 1.0) else 0.0
    private fun lower(ctx: Context, why: String) {
        val now = System.currentTimeMillis()
        if (running || now - lastChange < minGapMs) return
        var lvl = level(ctx)
        if (lvl >= STEPS.size - 1) {
            Diag.log("Optimisation mesurée : pertes ($why) mais déjà au minimum (${STEPS.last()} i/s)")
            // At the minimum, lastChange still moves forward. This limits the log to one line per
            // minGapMs and delays any raise.
            lastChange = now
            return
        }
        // Une baisse moins de 30 min après une remontée : on bloque la
        // remontée pendant 24 h.
        if (now - lastRaiseAt < 30 * 60_000) {
            raiseBlockedUntil = now + 24 * 60 * 60_000L
        }
        lvl++
        applyLevel(ctx, lvl, "pertes : $why")
    }

    private fun raise(ctx: Context) {
        val now = System.currentTimeMillis()
        // While raising is blocked or an apply is running, the good streak restarts, so a full
        // raiseAfterMs is needed again.
        if (running || now < raiseBlockedUntil) { goodSince = now; return }
        var lvl = level(ctx)
        if (lvl == 0) { goodSince = now; return }   // déjà la cadence d'origine
        lastRaiseAt = now
        lvl--
        applyLevel(ctx, lvl, "aucune perte depuis ${raiseAfterMs / 60_000} min")
    }

    /** Applique le palier aux caméras réglables de la vue, en arrière-plan. */
    private fun applyLevel(ctx: Context, newLevel: Int, why: String) {
        val cams = liveCams.filter { StreamTuner.tunable(it) }
        // With no tunable camera nothing changes, not even lastChange.
        if (cams.isEmpty()) return
        val fps = STEPS[newLevel]
        running = true
        lastChange = System.currentTimeMillis(); goodSince = 0L
        val appCtx = ctx.applicationContext
        // Old samples are at the previous rate; dropping them keeps the next window from judging
        // the new level on them.
        streams.clear()               // débits remesurés à la nouvelle cadence
        Thread {
            try {
                var lvl = newLevel
                var appliedFps = fps
                val devices = StreamTuner.scan(appCtx, cams)
                val panel = devices.flatMap { it.items }
                val shared = panel.maxOfOrNull { it.fps } ?: 0
                // En descente, tant que la cadence la plus haute relevée sur les
                // appareils est déjà sous le palier visé, on passe au palier suivant.
                if (lvl > level(appCtx)) {
                    // When lowering, skip levels the devices already run at or below. Example:
                    // target 20 i/s, highest device rate 15 gives 15, then 12. A rate of 0
                    // (nothing read) skips nothing.
                    while (lvl < STEPS.size - 1 && shared in 1..STEPS[lvl]) {
                        lvl++
                        appliedFps = STEPS[lvl]
                    }
                }
                Diag.log("Optimisation mesurée : ${cams.size} caméra(s) → $appliedFps i/s ($why)")
                val r = StreamTuner.apply(appCtx, devices, appliedFps)
                // En remontée, si rien n'a été modifié ni en échec, les caméras sont
                // déjà à leur cadence d'origine : on revient au niveau 0.
                if (lvl < level(appCtx) && r.ok == 0 && r.failed == 0) {
                    Diag.log("Optimisation mesurée : caméras déjà à leur cadence d'origine")
                    lvl = 0
                }
                // The level is saved only once the apply finishes without an exception. finally
                // always clears running.
                prefs(appCtx).edit().putInt("level", lvl).apply()
            } catch (e: Throwable) {
                Diag.log("Optimisation mesurée : ${e.message}")
            } finally { running = false }
        }.start()
    }

    /** Ligne de statut pour le menu. */
    fun status(ctx: Context): String {
        val lvl = level(ctx)
        return (if (lvl == 0) "cadence d'origine" else "cran ${STEPS[lvl]} i/s") +
            (if (lastWindow.length > 0) " · dernière fenêtre : $lastWindow" else "")
    }
}
