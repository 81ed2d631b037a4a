/*
 * Measures how many video decoders the device can run at once at a minimum frame rate, for each
 * codec, resolution and engine, and stores the result as a BoxProfile. run() goes through a fixed
 * list of plans. For each one it loads an embedded clip, picks a hardware or software decoder and
 * calls series(), which adds one Runner at a time until a limit is hit. After the four 576p plans,
 * mixSeries() opens H.264 and H.265 hardware decoders together. Every Runner decodes on its own
 * thread, and opening and closing a codec go through CamPlayer.withCodecLock. Series that were not
 * measured this time can be taken from the previous profile of the same device.
 */
package com.pelvitra.camview.profile

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.view.Surface
import com.pelvitra.camview.CamPlayer
import com.pelvitra.camview.DecoderApi23
import com.pelvitra.camview.Diag
import java.nio.ByteBuffer

/**
 * Banc d'essai : mesure combien de décodeurs vidéo la box tient en même temps,
 * à la cadence voulue, pour chaque codec et résolution.
 *
 * Chaque série ouvre d'abord 1 seul décodeur, puis ajoute des instances tant
 * que l'appareil les accepte en tenant la cadence. Les décodeurs d'une série
 * ne sont retirés qu'à la fin de celle-ci.
 */
object BoxBench {

    /** Clip de mesure embarqué dans les assets. */
    class Clip(
        val mime: String,          // MediaFormat.MIMETYPE_VIDEO_AVC / HEVC
        val w: Int,
        val h: Int,
        val csd: List<ByteArray>,
        val frames: List<ByteArray>,
    ) {
        /**
         * Builds the name from the MIME type and res(h): HEVC with h = 2160 gives "H.265 4K", and
         * any other MIME type with h = 576 gives "H.264 576p".
         */
        val label: String get() =
            (if (mime == HEVC) "H.265" else "H.264") + " " + res(h)
    }

    const val HEVC = "video/hevc"
    const val AVC = "video/avc"

    /**
     * Result of one series. stop is free text, and the measured property, other series and run()
     * all test it by substring, so changing its wording changes how the series is classified. For
     * example, count = 0 with stop "refusé (CodecException)" counts as measured, while any text
     * containing "bloqu" never does.
     */
    class Series(
        val key: String,                // p.ex. "hw_hevc_576p" — clé de profil
        val label: String,
        val count: Int,                 // décodeurs tenus en même temps avec succès
        val maxTried: Int,
        val stop: String,               // pourquoi la mesure s'est arrêtée
        val fps1: Int,                  // cadence mesurée avec 1 seul décodeur
    ) {
        /** Vraie mesure : au moins un décodeur tenu, ou un refus franc par
         *  exception, sans blocage, interruption ni fin de budget. */
        val measured: Boolean get() =
            (count > 0 || (stop.startsWith("refusé (") && stop.contains("Exception")))
                && !stop.contains("bloqu") && !stop.contains("interrompu") &&
                !stop.contains("temps écoulé")
    }

    /**
     * One decoder instance that loops over the clip on its own thread. The measuring thread reads
     * the volatile fields started, error and frames while this thread writes them.
     */
    private class Runner(val clip: Clip, val codecName: String, val soft: Boolean) {
        @Volatile var started = false
        @Volatile private var stop = false
        @Volatile var error: String? = null
        /**
         * Written only by the decoder thread, once for each output buffer released. The callers
         * turn it into a frame rate by taking the difference between two readings.
         */
        @Volatile var frames = 0L
        private var surface: Surface? = null
        private var st: SurfaceTexture? = null
        private var codec: MediaCodec? = null

        /**
         * The thread is created with the Runner but does not run until start() is called, and
         * start() must be called once at most.
         */
        private val thread = Thread(::loop, "bench-$codecName")

        /**
         * Starts the thread, then polls every 20 ms until the codec is running, an error is
         * recorded or timeoutMs runs out. It returns true only when the codec started within the
         * delay.
         */
        fun start(timeoutMs: Long = OPEN_TIMEOUT_MS): Boolean {
            thread.start()
            val t0 = SystemClock.elapsedRealtime()
            while (!started && error == null &&
                   SystemClock.elapsedRealtime() - t0 < timeoutMs) {
                Thread.sleep(20)
            }
            val ms = SystemClock.elapsedRealtime() - t0
            // An opening that succeeds after more than 3 s is only logged. It still counts as a
            // success.
            if (started && ms > 3000) {
                // lente mais ouverte : la puce finissait de fermer les précédents
                Diag.log("Banc d'essai : $codecName — ouverture lente " +
                         "(${ms / 1000.0} s), la puce finissait de fermer les précédents")
            }
            // On timeout the error text contains "bloqu". series() and run() read that as a stuck
            // driver and stop all remaining measurements. The thread is left running, and the
            // caller then calls halt() and join().
            if (!started && error == null) {
                error = "ouverture bloquée plus de ${timeoutMs / 1000} s"
                Diag.log("Banc d'essai : $codecName — ouverture sans réponse ; fil : " +
                         CamPlayer.stackSummary(thread))
            }
            return started
        }

        /**
         * Body of the decoder thread. It opens and starts the codec under the library lock, then
         * feeds input and drains output until halt(). Whatever happens, it finally stops and
         * releases the codec and the surfaces.
         */
        private fun loop() {
            try {
                // Ouverture sous le verrou des codecs de la lib.
                CamPlayer.withCodecLock {
                    val c = MediaCodec.createByCodecName(codecName)
                    // The codec is stored before configure() so that the finally block releases it
                    // even if configure() or start() throws.
                    codec = c
                    val fmt = MediaFormat.createVideoFormat(clip.mime, clip.w, clip.h).apply {
                        clip.csd.forEachIndexed { i, b -> setByteBuffer("csd-$i", ByteBuffer.wrap(b)) }
                    }
                    // Output goes to an offscreen Surface backed by a SurfaceTexture, so that
                    // configure() gets a surface to decode into.
                    val stx = SurfaceTexture(0)
                    val surf = Surface(stx)
                    surface = surf; st = stx
                    c.configure(fmt, surf, null, 0)
                    c.start()
                }
                val c = codec!!
                // This is set only after the lock is released. Any throw before this point is
                // reported as a refusal, and any throw after it as an error during decoding.
                started = true
                val info = MediaCodec.BufferInfo()
                var pts = 0L
                var idx = 0
                while (!stop) {
                    // Waits at most 2 ms for an input buffer (the timeout is in microseconds), so
                    // the loop checks the stop flag often.
                    val inIdx = c.dequeueInputBuffer(2_000)
                    if (inIdx >= 0) {
                        val buf = c.getInputBuffer(inIdx)!!
                        // Frames are taken in a cycle. With 50 frames, idx 50 feeds frame 0 again.
                        val data = clip.frames[idx % clip.frames.size]
                        buf.clear(); buf.put(data, 0, minOf(data.size, buf.capacity()))
                        // A frame larger than the buffer is cut to the buffer's capacity, and only
                        // the bytes actually copied are queued.
                        c.queueInputBuffer(inIdx, 0, data.size.coerceAtMost(buf.position()), pts, 0)
                        // Timestamps advance by 40 000 µs, which is 25 frames per second of
                        // presentation time.
                        pts += 40_000; idx++
                    }
                    // Drains every output buffer that is ready without waiting. Each one is
                    // released without rendering and counted in frames.
                    var out = c.dequeueOutputBuffer(info, 0)
                    while (out >= 0) {
                        c.releaseOutputBuffer(out, false)   // false : pas d'affichage
                        frames++
                        out = c.dequeueOutputBuffer(info, 0)
                    }
                }
            } catch (t: Throwable) {
                // A failure after halt() has been requested records no error, so stopping a series
                // never shows up as a decoder error.
                if (!started) error = "refusé (${t.javaClass.simpleName})"
                else if (!stop) error = "erreur en cours (${t.javaClass.simpleName})"
            } finally {
                // Stop and release go through the same lock as opening, so they do not overlap
                // with another decoder being opened elsewhere.
                CamPlayer.withCodecLock {
                    try { codec?.stop() } catch (_: Throwable) {}
                    try { codec?.release() } catch (_: Throwable) {}
                }
                try { surface?.release() } catch (_: Throwable) {}
                try { st?.release() } catch (_: Throwable) {}
            }
        }

        /**
         * Only sets the flag. The thread notices it on its next pass through the loop and then
         * releases the codec.
         */
        fun halt() { stop = true }
        /**
         * Waits at most 3 s for the thread. If the thread is still alive after that, the caller
         * goes on anyway.
         */
        fun join() { try { thread.join(3000) } catch (_: InterruptedException) {} }
    }

    private const val OPEN_TIMEOUT_MS = 8_000L
    /** Première ouverture d'une série : délai plus long. */
    private const val FIRST_OPEN_TIMEOUT_MS = 20_000L
    const val BUDGET_MS = 120_000L
    const val STEPS = 9

    /** Budget simulé pour les tests (-1 = BUDGET_MS). */
    @JvmStatic
    var testBudgetMs: Long = -1
    /** Limite software simulée (-1 = réel). */
    @JvmStatic
    var testSoftLimit: Int = -1
    /**
     * Limite matérielle SIMULÉE (-1 = la vraie). Elle remplace AUSSI la
     * limite annoncée comme plafond d'essai.
     */
    @JvmStatic
    var testHwLimit: Int = -1

    /** Fiche vidéo embarquée (assets/bench/<name>.cvb). */
    fun loadClip(ctx: Context, name: String): Clip {
        // Reads the whole asset into a big-endian ByteBuffer. It holds a 4-byte tag, a codec byte
        // (1 means HEVC, anything else AVC), unsigned 16-bit width and height, and an unsigned
        // byte count of codec-specific blocks, each with a 32-bit length. Then come an unsigned
        // 16-bit frame count and, for each frame, one skipped byte and a 32-bit length before the
        // data.
        val bytes = ctx.assets.open("bench/$name.cvb").use { it.readBytes() }
        val b = ByteBuffer.wrap(bytes)
        val magic = ByteArray(4); b.get(magic)
        require(String(magic) == "CVB1") { "clip $name invalide" }
        val mime = if (b.get().toInt() and 0xff == 1) HEVC else AVC
        val w = b.short.toInt() and 0xffff
        val h = b.short.toInt() and 0xffff
        // Each block becomes "csd-0", "csd-1" and so on when the Runner configures the codec.
        val csd = List(b.get().toInt() and 0xff) { ByteArray(b.int).also(b::get) }
        val frames = List(b.short.toInt() and 0xffff) {
            b.get(); ByteArray(b.int).also(b::get)
        }
        return Clip(mime, w, h, csd, frames)
    }

    /**
     * Names with these prefixes count as software decoders. Every other name is treated as
     * hardware.
     */
    private fun isSoft(name: String) =
        name.startsWith("c2.android.") || name.startsWith("OMX.google.")

    /**
     * Nombre maximal d'instances annoncé par le système. 0 = non déclaré
     * ou indisponible. Sert d'indice, jamais de vérité.
     */
    fun announced(): Int = try {
        // Gives 0 before API 23 and on any failure, so callers can always treat 0 as "nothing
        // announced".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) DecoderApi23.maxInstances() else 0
    } catch (_: Throwable) { 0 }

    /** Premier décodeur MATÉRIEL supportant la résolution pour `mime`. */
    fun hwName(mime: String, w: Int, h: Int): String? = try {
        // Takes the first non-encoder, non-software codec that lists the MIME type (compared
        // without regard to case) and accepts w × h.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && !isSoft(it.name) &&
                      it.supportedTypes.any { t -> t.equals(mime, true) } }
            .firstOrNull { info ->
                try {
                    // When the capabilities give no answer or throw, the size is assumed to be
                    // supported, so the codec may still be chosen.
                    info.getCapabilitiesForType(mime).videoCapabilities
                        ?.isSizeSupported(w, h) ?: true
                } catch (_: Exception) { true }
            }?.name
    } catch (_: Exception) { null }

    fun softName(mime: String): String? = try {
        // Unlike hwName, no size check is made. Any exception gives null, which run() records as
        // "aucun décodeur".
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { !it.isEncoder && isSoft(it.name) &&
                           it.supportedTypes.any { t -> t.equals(mime, true) } }?.name
    } catch (_: Exception) { null }

    /**
     * Mesure une série : décodeurs ajoutés un par un jusqu'à maxN, refus,
     * cadence insuffisante, interruption ou fin du budget. Les décodeurs ne
     * sont retirés qu'à la fin de la série.
     */
    private fun series(
        clip: Clip,
        codecName: String,
        soft: Boolean,
        minFps: Int,
        maxN: Int,
        budgetEnd: Long,
        progress: (String) -> Unit,
        cancel: () -> Boolean,
    ): Series {
        // Clé de profil descriptive : moteur _ code _ résolution.
        val key = (if (soft) "sw_" else "hw_") +
                  (if (clip.mime == HEVC) "hevc_" else "avc_") + res(clip.h)
        // The key has the form engine_code_resolution: software HEVC at h = 576 gives
        // "sw_hevc_576p". run() uses these keys to find series and to merge them with the previous
        // profile.
        val label = (if (soft) "logiciel " else "matériel ") + clip.label
        val runners = mutableListOf<Runner>()
        var count = 0
        var stop = ""
        var fps1 = 0
        // Plafond d'essai : limite SIMULÉE, sinon, en matériel, l'ANNONCÉE
        // si elle est plausible (1 à 64).
        val cap = when {
            // In software the cap is the simulated limit or nothing. In hardware it is the
            // simulated limit, otherwise the announced count when it is between 1 and 64,
            // otherwise nothing.
            soft -> if (testSoftLimit >= 0) testSoftLimit else Int.MAX_VALUE
            testHwLimit >= 0 -> testHwLimit
            else -> announced().takeIf { it in 1..64 } ?: Int.MAX_VALUE
        }
        try {
            for (n in 1..maxN) {
                if (cancel()) { stop = "interrompu"; break }
                if (SystemClock.elapsedRealtime() > budgetEnd) { stop = "temps écoulé"; break }
                progress("$label : $n décodeur(s)…")
                // The cap is checked after progress is reported. With cap = 4, four decoders are
                // tested and the series stops at n = 5 without opening a fifth.
                if (n > cap) {
                    stop = if (testSoftLimit >= 0 || testHwLimit >= 0)
                        "refusé (limite simulée)"
                    else "limite annoncée par la puce ($cap)"
                    break
                }

                val runner = Runner(clip, codecName, soft)
                // Only the first decoder of a series gets the longer delay.
                if (!runner.start(if (n == 1) FIRST_OPEN_TIMEOUT_MS else OPEN_TIMEOUT_MS)) {
                    stop = runner.error ?: "refusé"
                    runner.halt(); runner.join(); break
                }
                runners += runner
                // Gives the new decoder 400 ms to get going before the rate is sampled.
                Thread.sleep(400)

                // Cadence mesurée sur CHAQUE décodeur, pas sur leur somme.
                val f0 = runners.map { it.frames }
                // Each decoder's rate is its frame gain divided by the time that actually passed.
                // For example, 26 frames over 1.04 s gives 25 frames per second. The series is
                // judged by its slowest decoder, not by the total.
                val t0 = SystemClock.elapsedRealtime()
                Thread.sleep(1000)
                val secs = (SystemClock.elapsedRealtime() - t0) / 1000.0
                val fps = runners.mapIndexed { i, r -> ((r.frames - f0[i]) / secs).toInt() }
                // An error from any decoder already running, not just the newest one, ends the
                // series.
                val worst = runners.find { it.error != null }

                // fps1 is the rate of the first decoder while it runs alone.
                if (n == 1) fps1 = fps.firstOrNull() ?: 0
                val slowest = fps.minOrNull() ?: 0
                // count is raised only when every decoder holds minFps. With minFps = 25 and rates
                // 27 and 24 at n = 2, count stays at 1.
                when {
                    worst != null -> stop = worst.error ?: "erreur"
                    slowest < minFps -> stop = "cadence $slowest i/s < $minFps avec $n"
                    else -> { count = n; if (n == maxN) break else continue }
                }
                // Reached only after an error or a rate that is too low. A successful step either
                // continues or leaves at n == maxN.
                break
            }
            // An empty stop means the loop ran up to maxN without failing.
            if (stop.isEmpty()) stop = "maximum testé atteint"
        } finally {
            // Arrêt de TOUS les décodeurs de la série, puis répit pour le pilote.
            val n = runners.size
            // All decoders are told to stop first and are then joined, so they shut down in
            // parallel rather than one after another.
            runners.forEach { it.halt() }
            runners.forEach { it.join() }
            // The pause before the next series is 600 ms in software. In hardware it grows with
            // the number of decoders: 4 decoders give 4 × 500 + 2 000 = 4 000 ms.
            Thread.sleep(if (soft) 600 else n * 500L + 2_000L)
        }
        return Series(key, label, count, maxN, stop, fps1)
    }

    /**
     * Runs the whole bench, blocking the calling thread for up to the budget plus the pauses. It
     * reports progress as a fraction from 0 to 1, saves the resulting profile and returns it.
     */
    fun run(ctx: Context, progress: (Float, String) -> Unit,
            cancel: () -> Boolean): BoxProfile {
        class Plan(val clip: String, val soft: Boolean, val minFps: Int, val maxN: Int)

        // Attendre que les caméras rendent leurs décodeurs avant de mesurer.
        val flushed = CamPlayer.quiesce(15_000)
        // A negative result is logged as camera decoders still open, and the bench runs anyway. A
        // wait longer than 500 ms is logged with its length.
        if (flushed < 0) {
            Diag.log("Banc d'essai : des décodeurs de caméras restent ouverts après 15 s — mesure lancée quand même")
        } else if (flushed > 500) {
            Diag.log("Banc d'essai : attente de ${flushed / 1000.0} s que les caméras rendent leurs décodeurs")
        }
        val start = SystemClock.elapsedRealtime()
        // Any testBudgetMs of zero or less falls back to BUDGET_MS. The deadline is counted from
        // after the camera wait.
        val budget = if (testBudgetMs > 0) testBudgetMs else BUDGET_MS
        val budgetEnd = start + budget
        Diag.log("Banc d'essai de la box : début (${budget / 1000} s au plus)")

        // Each plan gives an asset name, software or hardware, the minimum frame rate and the most
        // decoders to try. The four 576p plans come first, at indices 0 to 3, so the mixed series
        // can run right after them.
        val plans = listOf(
            Plan("hevc_576", false, 25, 12),
            Plan("avc_576", false, 25, 12),
            Plan("avc_576", true, 20, 8),
            Plan("hevc_576", true, 20, 8),
            Plan("hevc_2160", false, 20, 4),
            Plan("avc_1080", false, 25, 6),
            Plan("hevc_1080", false, 25, 6),
            Plan("avc_2160", false, 20, 4),
        )
        val series = mutableListOf<Series>()
        // Once this is set, the remaining plans are skipped, so the profile ends up with fewer
        // series than plans.
        var broken = false   // une série a cassé le décodage : inutile d'en lancer d'autres

        // Après les séries 576p : H.264 et H.265 matériels ensemble, si les deux ont tenu.
        fun mixAfter576(i: Int) {
            // Mixes only the counts of 576p hardware series that are measured and held at least
            // one decoder. Each codec opens as many decoders as it held alone.
            if (!cancel() && SystemClock.elapsedRealtime() < budgetEnd) {
                val nAvc = series.find { it.key == "hw_avc_576p" }
                    ?.takeIf(Series::measured)?.count ?: 0
                val nHev = series.find { it.key == "hw_hevc_576p" }
                    ?.takeIf(Series::measured)?.count ?: 0
                if (nAvc > 0 && nHev > 0) {
                    progress((i + 1f) / plans.size, "matériel H.264 + H.265 ensemble…")
                    val mix = mixSeries(ctx, nAvc, nHev, budgetEnd, cancel)
                    Diag.log("Banc d'essai : ${mix.label} → ${mix.count} en même temps " +
                             "(arrêt : ${mix.stop})")
                    series += mix
                    // The same stuck-driver rule as for single series: a stop text containing
                    // "bloqu" stops the bench.
                    if (mix.stop.contains("bloqu")) {
                        Diag.log("Banc d'essai : le pilote vidéo ne répond plus — " +
                                 "mesure arrêtée (redémarrez la box si les caméras restent noires)")
                        broken = true
                    }
                }
            }
        }

        // Skipped plans use continue, not break, so the loop still runs to its end but adds no
        // series for them.
        plans@ for ((i, plan) in plans.withIndex()) {
            if (broken || cancel() || SystemClock.elapsedRealtime() > budgetEnd) continue

            val clip = try {
                loadClip(ctx, plan.clip)
            } catch (e: Exception) {
                Diag.log("Banc d'essai : clip ${plan.clip} illisible (${e.message})")
                // Index 3 is the last 576p plan. The mixed series is tried there even when that
                // plan fails, so it still follows the 576p results it needs.
                if (i == 3) mixAfter576(i)
                continue
            }
            val codec = if (plan.soft) softName(clip.mime) else hwName(clip.mime, clip.w, clip.h)
            val label = (if (plan.soft) "logiciel " else "matériel ") + clip.label

            // A missing decoder is recorded as a series with count 0 and maxTried 0, so the plan
            // still counts as present in the profile.
            if (codec == null) {
                series += Series(
                    (if (plan.soft) "sw_" else "hw_") +
                        (if (clip.mime == HEVC) "hevc_" else "avc_") + res(clip.h),
                    label, 0, 0, "aucun décodeur", 0)
                if (i == 3) mixAfter576(i)
                continue
            }
            // While plan i runs, progress shows (i + 0.5) / 8, and it moves to (i + 1) / 8 once
            // the plan ends.
            val s = series(clip, codec, plan.soft, plan.minFps, plan.maxN, budgetEnd,
                progress = { msg -> progress((i + 0.5f) / plans.size, msg) },
                cancel = cancel)
            Diag.log("Banc d'essai : ${s.label} → ${s.count} en même temps " +
                     "(seul : ${s.fps1} i/s ; arrêt : ${s.stop})")
            series += s
            // Pilote bloqué : tout le reste échouerait pareil, inutile d'attendre.
            if (s.stop.contains("bloqu")) {
                Diag.log("Banc d'essai : le pilote vidéo ne répond plus — " +
                         "mesure arrêtée (redémarrez la box si les caméras restent noires)")
                broken = true
                continue
            }
            // A series ended by a stuck driver skips this progress step and the mixed series.
            progress((i + 1f) / plans.size, "${s.label} : ${s.count}")

            if (i == 3) mixAfter576(i)
        }

        val totalMs = SystemClock.elapsedRealtime() - start

        // These flags are computed from this run's series before the merge. They decide whether a
        // mixed series was expected.
        val hasAvc = series.any { it.key == "hw_avc_576p" && it.measured && it.count > 0 }
        val hasHev = series.any { it.key == "hw_hevc_576p" && it.measured && it.count > 0 }
        // Séries non mesurées cette fois : reprendre celles du profil
        // précédent du même appareil.
        val prev = BoxProfile.load(ctx)?.takeIf { it.fingerprint == (android.os.Build.FINGERPRINT ?: "") }
        // The merge runs only when the saved profile comes from the same build fingerprint.
        if (prev != null) {
            val merged = mutableListOf<Series>()
            var carried = 0
            for (old in prev.series) {
                val fresh = series.find { it.key == old.key }
                // An old measured series replaces a fresh one that is missing or not measured.
                // Otherwise the fresh one is kept. An old unmeasured series with no fresh one is
                // dropped.
                if (old.measured && (fresh == null || !fresh.measured)) {
                    merged += old; carried++
                } else if (fresh != null) merged += fresh
            }
            // Fresh series whose keys were not in the old profile are added at the end, after the
            // old profile's order.
            series.forEach { if (merged.none { m -> m.key == it.key }) merged += it }
            // The merged list is used only when at least one old series was carried over.
            if (carried > 0) {
                series.clear(); series += merged
                Diag.log("Banc d'essai : $carried série(s) non mesurée(s) cette fois " +
                         "— valeurs de la mesure précédente conservées")
            }
        }
        // Profil incomplet : interruption, pilote bloqué, série manquante, ou
        // série mixte attendue mais absente.
        val incomplete = cancel() || series.any { it.stop.contains("bloqu") } ||
            series.count { it.key != "hw_mix_576p" } < plans.size ||
            (hasAvc && hasHev && series.none { it.key == "hw_mix_576p" })
        // The profile is incomplete after a cancel, after any stuck series, when fewer non-mixed
        // series than plans exist, or when both 576p hardware series held at least one decoder but
        // no mixed series exists.
        val profile = BoxProfile.fromBench(ctx, series, totalMs, incomplete)
        BoxProfile.save(ctx, profile)
        Diag.log("Banc d'essai de la box : fin en ${totalMs / 1000} s — ${profile.summary()}")
        return profile
    }

    /**
     * Décodeurs matériels H.264 et H.265 ouverts ensemble, en alternance,
     * jusqu'à nAvc + nHev, puis cadence mesurée sur chacun.
     */
    private fun mixSeries(ctx: Context, nAvc: Int, nHev: Int, budgetEnd: Long,
                          cancel: () -> Boolean): Series {
        // The series is always returned with fps1 = 0, and maxTried is the planned total nAvc +
        // nHev.
        val key = "hw_mix_576p"
        val total = nAvc + nHev
        val label = "matériel H.264 + H.265 ensemble (576p)"
        val runners = mutableListOf<Runner>()
        var count = 0
        var stop = ""
        try {
            val avc = loadClip(ctx, "avc_576"); val hev = loadClip(ctx, "hevc_576")
            val avcName = hwName(avc.mime, avc.w, avc.h)
            val hevName = hwName(hev.mime, hev.w, hev.h)
            // This return still goes through the finally block below, which with no runners sleeps
            // 3 000 ms.
            if (avcName == null || hevName == null) {
                return Series(key, label, 0, total, "aucun décodeur", 0)
            }
            // Ouverture alternée H.264 / H.265.
            val order = mutableListOf<Pair<Clip, String>>()
            // Opening alternates between the codecs. With nAvc = 3 and nHev = 2 the order is AVC,
            // HEVC, AVC, HEVC, AVC.
            val max = maxOf(nAvc, nHev)
            for (k in 0 until max) {
                if (k < nAvc) order += avc to avcName
                if (k < nHev) order += hev to hevName
            }
            run create@ {
                for ((clip, name) in order) {
                    if (cancel() || SystemClock.elapsedRealtime() > budgetEnd) {
                        stop = "interrompu"; return@create
                    }
                    val r = Runner(clip, name, false)
                    // Only the first opening of the mix gets the longer delay.
                    if (!r.start(
                            if (runners.isEmpty()) FIRST_OPEN_TIMEOUT_MS
                            else OPEN_TIMEOUT_MS
                        )
                    ) {
                        stop = r.error ?: "refusé"
                        r.halt(); r.join(); return@create
                    }
                    runners += r
                    Thread.sleep(300)
                }
            }
            // Rates are measured only when every planned decoder opened. After an interruption or
            // a refusal, count stays 0.
            if (runners.isNotEmpty() && stop.isEmpty()) {
                // Tous ouverts : cadence mesurée sur chacun.
                Thread.sleep(500)
                val f0 = runners.map { it.frames }
                val t0 = SystemClock.elapsedRealtime()
                Thread.sleep(1500)
                val secs = (SystemClock.elapsedRealtime() - t0) / 1000.0
                val fps = runners.mapIndexed { i, r -> ((r.frames - f0[i]) / secs).toInt() }
                // The threshold is a fixed 25 frames per second for both codecs. With 5 decoders
                // and rates 30, 28, 24, 26 and 22, bad = 2 and count = 3.
                val bad = fps.count { it < 25 }
                count = if (bad == 0) runners.size else runners.size - bad
                stop = if (bad == 0) "tous à la cadence (${fps.minOrNull()} i/s au moins)"
                else "$bad décodeur(s) sous 25 i/s (${fps.joinToString("/")})"
                // An error on any decoder replaces the rate text as the stop reason, but the count
                // computed above stays.
                if (runners.any { it.error != null }) stop =
                    runners.first { it.error != null }.error!!
            } else if (stop.isEmpty()) stop = "aucun décodeur ouvert"
        } catch (t: Throwable) {
            // Une erreur pendant la mesure ne coupe pas le banc entier.
            stop = "erreur ${t.javaClass.simpleName}"
        } finally {
            runners.forEach { it.halt() }
            runners.forEach { it.join() }
            // The pause grows with the number of decoders opened. Five of them give 5 × 700 + 3
            // 000 = 6 500 ms.
            Thread.sleep(runners.size * 700L + 3_000L)
        }
        return Series(key, label, count, total, stop, 0)
    }

    /**
     * The label comes from the height alone: 2160 gives "4K", 1080 gives "1080p", and anything
     * under 1000 gives "576p".
     */
    fun res(h: Int) = if (h >= 2000) "4K" else if (h >= 1000) "1080p" else "576p"
}
