/*
 * Records video continuously: one background thread per checked camera pulls an RTSP stream and
 * cuts it into MP4 segments named after their wall-clock start and their duration, under a storage
 * budget that is enforced by deleting the oldest segments first. Settings live in the private
 * "continuous" preferences. sync starts, keeps or replaces Worker threads to match the checked
 * cameras. Each Worker feeds access units into a SegWriter, which writes through a MuxerSink and
 * calls trim after every finished segment. The workers map is guarded by this object's monitor,
 * and segments are found by scanning the "cont" folders rather than through any index.
 */
package com.pelvitra.camview.events

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.CrashGuard
import com.pelvitra.camview.Diag
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.profile.MainRefused
import com.pelvitra.camview.rtsp.Codec
import com.pelvitra.camview.rtsp.RtspClient
import com.pelvitra.camview.rtsp.RtspListener
import com.pelvitra.camview.rtsp.Sps
import com.pelvitra.camview.rtsp.VideoTrack
import java.io.File
import java.nio.ByteBuffer

/** Enregistrement CONTINU — on connecte la caméra en RTSP et on écrit des
 *  morceaux `{ms}_{durée}.mp4`, avec un budget par caméra et une purge FIFO. */
object Continuous {
    /**
     * Converts between the megabyte settings and the byte counts returned by File.length and
     * usableSpace.
     */
    private const val MB = 1024L * 1024L
    /**
     * Budget choices in MB; boxMb and usbMb both default to index 2, which is 1024 MB.
     */
    val BOX_CHOICES = listOf(256L, 512L, 1024L, 2048L, 4096L, 8192L)   // 256M…8G
    val USB_CHOICES = listOf(512L, 1024L, 2048L, 4096L, 8192L, 16384L, 32768L, 65536L)
    /**
     * When fallback() is true, the cap is min(boxMb, 512).
     */
    const val FALLBACK_MB = 512L            // plafond en repli box
    /**
     * Read on every access unit by running writers, so a change takes effect at each writer's next
     * keyframe; a segment is cut at the first keyframe at least segMs after its start.
     */
    @JvmStatic @Volatile var segMs = 300_000L  // durée des morceaux
    /**
     * Matches the whole name, for example "5000_299960.mp4"; .part files and any other names are
     * invisible to segsIn.
     */
    private val NAME = Regex("""(\d+)_(\d+)\.mp4""")

    /**
     * Per-camera keys carry the camera id as a suffix, as in "on_<id>" and "main_<id>".
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("continuous", Context.MODE_PRIVATE)

    // ---- réglages -------------------------------------------
    fun setOn(ctx: Context, id: String, v: Boolean) {
        prefs(ctx).edit().putBoolean("on_$id", v).apply()
    }
    fun on(ctx: Context, id: String): Boolean = prefs(ctx).getBoolean("on_$id", false)
    fun setMain(ctx: Context, id: String, v: Boolean) {
        prefs(ctx).edit().putBoolean("main_$id", v).apply()
    }
    fun main(ctx: Context, id: String): Boolean = prefs(ctx).getBoolean("main_$id", false)
    fun setBoxMb(ctx: Context, mb: Long) = prefs(ctx).edit().putLong("box", mb).apply()
    fun boxMb(ctx: Context): Long = prefs(ctx).getLong("box", BOX_CHOICES[2])
    fun setUsbMb(ctx: Context, mb: Long) = prefs(ctx).edit().putLong("usb", mb).apply()
    fun usbMb(ctx: Context): Long = prefs(ctx).getLong("usb", USB_CHOICES[2])

    /**
     * Only active cameras whose continuous flag is set.
     */
    fun cams(ctx: Context): List<Camera> = CameraStore.active(ctx).filter { on(ctx, it.id) }

    // ---- droit -----------------------------------------------------------
    // Si l'état de la licence ne peut pas être lu, l'enregistrement reste permis.
    fun allowed(ctx: Context): Boolean = try {
        val s = Access.state(ctx); !s.free && !s.blocked
    } catch (e: Exception) { true }

    /**
     * Decides whether reservedLeftMb reports any reserved space.
     */
    fun wanted(ctx: Context): Boolean = allowed(ctx) && cams(ctx).isNotEmpty()

    // ---- dossiers -------------------------------------------------------------
    fun safe(id: String): String = id.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /**
     * Null when Clips.dir is null or has no parent; otherwise a "cont" folder beside it.
     */
    fun dir(ctx: Context): File? = Clips.dir(ctx)?.parentFile?.let { File(it, "cont") }

    fun onUsb(ctx: Context): Boolean = Clips.onUsb(ctx)

    fun fallback(ctx: Context): Boolean = Clips.target(ctx) != 1 && !onUsb(ctx)

    /**
     * Internal storage plus every USB location, so listing and clearing reach segments on storage
     * that is not the current target; trim, stats and capMb look only at dir(ctx).
     */
    fun allDirs(ctx: Context): List<File> =
        listOf(File(ctx.filesDir, "cont")) + Clips.usbDirs(ctx).map { File(it, "cont") }

    // ---- segments -----------------------------------------------------------
    class Seg(val camKey: String, val start: Long, val dur: Long, val file: File) {
        val end get() = start + dur
    }

    /**
     * Expects the layout d/<camKey>/<start>_<dur>.mp4; a missing or unreadable folder yields an
     * empty or partial list, and loose files at the top level are skipped.
     */
    private fun segsIn(d: File): List<Seg> {
        val out = ArrayList<Seg>()
        for (camDir in d.listFiles() ?: return out) {
            if (!camDir.isDirectory) continue
            for (f in camDir.listFiles() ?: continue) {
                val m = NAME.matchEntire(f.name) ?: continue
                out.add(Seg(camDir.name, m.groupValues[1].toLong(), m.groupValues[2].toLong(), f))
            }
        }
        return out
    }

    /**
     * Merges every storage location, then sorts oldest first.
     */
    fun segments(ctx: Context, camId: String): List<Seg> {
        val key = safe(camId)
        return allDirs(ctx).flatMap { segsIn(it) }.filter { it.camKey == key }
            .sortedBy { it.start }
    }

    /** Tous les segments qui SE RECOUVRENT avec [from,to), groupés par cam. */
    fun segmentsBetween(ctx: Context, from: Long, to: Long): Map<String, List<Seg>> =
        allDirs(ctx).flatMap { segsIn(it) }.filter { it.end > from && it.start < to }
            .sortedBy { it.start }.groupBy { it.camKey }

    /**
     * Counts only finished segment files, never .part files; a null folder counts as 0.
     */
    fun usedBytes(d: File?): Long = d?.let { segsIn(it) }?.sumOf { it.file.length() } ?: 0L

    // ---- budgets -----------------------------
    fun capMb(ctx: Context): Long {
        // On USB the cap is min(usbMb, used + free − 400 MB), keeping 400 MB free: 300 MB used and
        // 1000 MB free gives 900, under a 1024 setting. Otherwise the cap is the box setting,
        // limited to 512 in fallback.
        val d = dir(ctx) ?: return 0L
        return if (onUsb(ctx)) minOf(usbMb(ctx),
            maxOf(0L, usedBytes(d) / MB + (d.usableSpace / MB) - 400L))
        else if (fallback(ctx)) minOf(boxMb(ctx), FALLBACK_MB) else boxMb(ctx)
    }

    /**
     * Clamped at 0 when usage already exceeds the cap.
     */
    fun reservedLeftMb(ctx: Context): Long =
        if (wanted(ctx)) maxOf(0L, capMb(ctx) - (usedBytes(dir(ctx)) / MB)) else 0L

    // ---- stats --------------------------------------------------------
    class CamStat(val cam: Camera, val on: Boolean, val main: Boolean, val usedBytes: Long,
        val shareBytes: Long, val days: Double?, val count: Int, val newest: Long, val state: String?)

    /**
     * Covers every enabled camera, including those with recording off, which then get share 0 and
     * days null.
     */
    fun stats(ctx: Context): List<CamStat> {
        val enabled = CameraStore.load(ctx).filter { it.enabled }
        val all = dir(ctx)?.let { segsIn(it) } ?: emptyList()
        val onCams = enabled.filter { on(ctx, it.id) }
        val cap = capMb(ctx) * MB
        /**
         * The cap is split evenly over the cameras that are on, so 1024 MB over 2 cameras gives
         * 512 MB each.
         */
        val shareBytes = if (onCams.isEmpty()) 0L else cap / onCams.size
        return enabled.map { c ->
            val mine = all.filter { it.camKey == safe(c.id) }
            val used = mine.sumOf { it.file.length() }
            val durSec = mine.sumOf { it.dur } / 1000.0
            // Bytes per second: measured once at least 60 s are recorded, otherwise assumed to be
            // 3 Mbit/s for the main stream or 500 kbit/s for the other. At 62,500 B/s, 512 MB
            // lasts about 8,590 s, about 0.1 day.
            val rate = if (durSec >= 60 && used > 0) used.toDouble() / durSec
                       else if (main(ctx, c.id)) 3_000_000.0 / 8 else 500_000.0 / 8
            CamStat(c, on(ctx, c.id), main(ctx, c.id), used,
                if (on(ctx, c.id)) shareBytes else 0L,
                if (on(ctx, c.id) && shareBytes > 0) shareBytes / rate / 86400.0 else null,
                mine.size, mine.maxOfOrNull { it.end } ?: 0L, synchronized(this) { workers[c.id] }?.state)
        }
    }

    // ---- purge FIFO --------------------------------------------
    @Synchronized
    fun trim(ctx: Context) {
        val d = dir(ctx) ?: return
        val files = segsIn(d).sortedBy { it.start }.toMutableList()
        if (files.isEmpty()) return
        val cap = capMb(ctx) * MB
        val camKeys = cams(ctx).map { safe(it.id) }.toSet()
        // Only cameras currently recording get a share; with none, perCam is 0.
        val perCam = if (camKeys.isEmpty()) 0L else cap / camKeys.size
        var usedAll = 0L; var n = 0; var gone = 0L
        // The list and the counters change only when the delete succeeds; remove matches this same
        // Seg instance.
        fun del(s: Seg) { val b = s.file.length(); if (s.file.delete()) { files.remove(s); n++; gone += b } }
        // 1) plafond par caméra (le plus vieux de CHAQUE caméra)
        for (k in camKeys) {
            val mine = files.filter { it.camKey == k }.toMutableList()
            var used = mine.sumOf { it.file.length() }
            // mine is oldest first because files is sorted, and each camera keeps at least its
            // newest segment even when that alone exceeds perCam.
            while (mine.size > 1 && used > perCam) { val v = mine.removeAt(0); used -= v.file.length(); del(v) }
        }
        // Recomputed after step 1 so the global pass sees what is left.
        usedAll = files.sumOf { it.file.length() }
        // 2) plafond global : d'abord les caméras qui n'enregistrent plus,
        //    puis le segment le plus vieux de toutes les caméras (place libre comprise)
        for (f in files.filter { it.camKey !in camKeys }) {
            if (usedAll <= cap) break
            usedAll -= f.file.length(); del(f)
        }
        // Also deletes while free space is below 400 MB, and always leaves one file. removeAt
        // drops the entry even if the delete fails, so the loop always advances.
        while (files.size > 1 && (usedAll > cap || d.usableSpace / MB < 400L)) {
            val f = files.removeAt(0); usedAll -= f.file.length(); del(f)
        }
        // Logs only when something was deleted.
        if (n > 0) Diag.log("Enregistrement continu : $n morceau(x) le(s) plus ancien(s) " +
            "effacé(s) (${gone / MB} Mo) pour respecter la place réservée")
    }

    /**
     * Spans every storage location; a null camId clears all cameras. Returns how many files were
     * deleted.
     */
    fun clear(ctx: Context, camId: String? = null): Int {
        val key = camId?.let { safe(it) }
        var n = 0
        for (d in allDirs(ctx)) for (s in segsIn(d)) {
            if (key != null && s.camKey != key) continue
            if (s.file.delete()) n++
        }
        Diag.log("Enregistrement continu : $n morceau(x) effacé(s)${if (camId != null) " (une caméra)" else ""}")
        return n
    }

    // ---- pilotage -------------------------------------------------------------------
    private class Worker(val app: Context, val cam: Camera, val main: Boolean)
        : Thread("continu-${cam.name}") {
        /**
         * Kept so that sync can spot a changed camera address by comparing it with c.url(true).
         */
        val url = cam.url(true)
        @Volatile var stop = false
        @Volatile var state = "démarrage"
        /**
         * Set for each connection so that halt, on another thread, can close it and unblock its
         * read.
         */
        @Volatile private var client: RtspClient? = null
        /** Connexion remplacée : on attend qu'elle ait rangé son dernier morceau. */
        @Volatile var prev: Worker? = null

        /**
         * As a daemon, the thread does not keep the process alive.
         */
        init { isDaemon = true }

        /**
         * Runs its effects only once; closing the client ends the blocking read, and the interrupt
         * wakes nap or prev.join.
         */
        fun halt(why: String) {
            if (stop) return; stop = true
            Diag.log("Enregistrement continu (${cam.name}) : $why")
            client?.close(); interrupt()
        }

        override fun run() {
            Diag.log("Enregistrement continu (${cam.name}) : démarré (${if (main) "flux principal" else "flux secondaire"})")
            // Waiting here means the old worker has finished and renamed its last segment before
            // this one deletes .part files in the same folder.
            try { prev?.join() } catch (e: InterruptedException) { }
            prev = null
            var mainRefused = false
            var failures = 0
            while (!stop) {
                val base = dir(app)
                // No storage yet: check again every 30 s.
                if (base == null) { state = "aucun support"; nap(30_000); continue }
                val dir = File(base, safe(cam.id)).apply { mkdirs() }
                // reprise à froid : effacer les débris d'un .part non terminé
                dir.listFiles()?.forEach { if (it.name.endsWith(".part")) it.delete() }
                // Main is used only if requested and not refused, either earlier in this run or as
                // recorded by MainRefused.
                val useMain = main && !mainRefused && !MainRefused.has(app, cam.id)
                // A size limit applies only to the main stream; null means no limit.
                val maxSz = if (useMain) Clips.maxSize(app) else null
                val writer = SegWriter(dir, maxSz, MuxerSink(), onSegment = { Continuous.trim(app) })
                val camClient = RtspClient(cam.url(!useMain)).also { client = it }
                // chien de garde : un fil silencieux peut bloquer read() — on coupe la
                // connexion si elle n'a plus livré d'image depuis 20 s (jamais d'attente infinie)
                var lastAu = System.currentTimeMillis()
                // Checks every 5 s and closes the client after 20 s without an image; the finally
                // block interrupts it, which ends the thread.
                val watchdog = Thread {
                    while (!stop) {
                        try { Thread.sleep(5_000) } catch (e: InterruptedException) { return@Thread }
                        if (System.currentTimeMillis() - lastAu > 20_000) { camClient.close(); return@Thread }
                    }
                }.apply { isDaemon = true; start() }
                state = "connexion"
                try {
                    // Blocks until the connection ends, closes or fails; the callbacks run while
                    // it blocks.
                    camClient.run(object : RtspListener {
                        override fun onTrack(track: VideoTrack) {
                            writer.onTrack(track.codec, track.sdpParams)
                        }
                        override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {
                            lastAu = System.currentTimeMillis()
                            if (stop) { camClient.close(); return }   // quitte l'attente dans read()
                            writer.onAccessUnit(au, nalTypes, rtpTimestamp)
                            // flux principal au-dessus du plafond → on coupe et on bascule
                            if (writer.tooBig != null) camClient.close() else state = "enregistre"
                        }
                    })
                } catch (e: Exception) {
                    // Errors are logged unless a stop was requested, then the loop reconnects.
                    if (!stop) Diag.log("Enregistrement continu (${cam.name}) : ${e.javaClass.simpleName} ${e.message ?: ""}")
                } finally {
                    // finish closes the open segment, so footage up to the drop is kept if it
                    // passes finish's checks.
                    watchdog.interrupt()
                    writer.finish(); client = null
                }
                if (stop) break
                val tooBig = writer.tooBig
                if (tooBig != null) {
                    // Recorded persistently, so later workers also go straight to the other
                    // stream.
                    MainRefused.add(app, cam.id, cam.name, tooBig)
                    Diag.log("Enregistrement continu (${cam.name}) : flux principal $tooBig " +
                        "trop grand pour être relu sur cette box → flux secondaire")
                    mainRefused = true
                    continue                                   // reprise immédiate en secondaire
                }
                // failures resets whenever this connection produced a segment; the first failure
                // waits 5 s, and any further ones wait 30 s each.
                failures = if (writer.segments > 0) 0 else failures + 1
                state = "reconnexion"; nap(if (failures <= 1) 5_000L else 30_000L)
            }
            state = "arrêté"
        }

        /**
         * An interrupt from halt cuts the sleep short; the loop then sees stop.
         */
        private fun nap(ms: Long) { try { Thread.sleep(ms) } catch (e: InterruptedException) { } }
    }

    /**
     * Keyed by camera id and read or changed only while holding this object's monitor.
     */
    private val workers = HashMap<String, Worker>()

    /** Aligne les connexions sur les caméras cochées. */
    @Synchronized
    fun sync(ctx: Context) {
        // Workers keep the application context, not the caller's.
        val app = ctx.applicationContext
        // Nothing is wanted when recording is not allowed or CrashGuard.safe is set, so every
        // worker is halted.
        val want = if (allowed(app) && !CrashGuard.safe) cams(app) else emptyList()
        val wantIds = want.map { it.id }.toSet()
        // Iterates over a copy because entries are removed inside the loop.
        for (id in workers.keys.toList()) if (id !in wantIds) workers.remove(id)?.halt("arrêté")
        for (c in want) {
            val w = workers[c.id]
            val wantMain = main(app, c.id)
            // A worker is kept only if it is alive and its address and main choice still match;
            // anything else is replaced.
            if (w != null && w.isAlive && w.url == c.url(true) && w.main == wantMain) continue
            w?.halt("réglage changé")        // 1 connexion par caméra : remplacer
            // prev is set before start, so the new thread sees it when run begins.
            workers[c.id] = Worker(app, c, wantMain).also { it.prev = w; it.start() }
        }
    }

    @Synchronized
    fun stopAll() {
        for (w in workers.values) w.halt("service arrêté")
        workers.clear()
    }

    fun running(): Set<String> {
        synchronized(this) { return workers.filterValues { it.isAlive }.keys.toSet() }
    }

    fun state(id: String): String? = synchronized(this) { workers[id] }?.state

    /**
     * Writes go through this interface so that SegWriter can run with a fake sink; calls go open,
     * then write, then close.
     */
    interface Sink {
        fun open(file: File, fmt: MediaFormat)
        fun write(sample: ByteArray, us: Long, key: Boolean)
        /** Vrai si le fichier s'est fermé proprement. */
        fun close(): Boolean
    }

    /**
     * Wraps one MediaMuxer with a single video track per file.
     */
    class MuxerSink : Sink {
        private var m: MediaMuxer? = null
        private var track = -1
        override fun open(file: File, fmt: MediaFormat) {
            val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // If addTrack or start fails, the muxer is released and the error rethrown, leaving m
            // null.
            try { track = muxer.addTrack(fmt); muxer.start() } catch (e: Exception) {
                try { muxer.release() } catch (x: Exception) { }
                throw e
            }
            m = muxer
        }
        override fun write(sample: ByteArray, us: Long, key: Boolean) {
            val info = MediaCodec.BufferInfo().apply {
                set(0, sample.size, us, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) }
            // Before a successful open, m is null and the sample is dropped.
            m?.writeSampleData(track, ByteBuffer.wrap(sample), info)
        }
        override fun close(): Boolean {
            // Returns false when nothing is open; clearing m first makes a second close return
            // false.
            val s = m ?: return false; m = null
            // A failed stop returns false, and finish then deletes the file.
            val ok = try { s.stop(); true } catch (e: Exception) { false }
            try { s.release() } catch (e: Exception) { }
            return ok
        }
    }

    /**
     * Relie les unités d'accès reçues aux fichiers `{ms}_{durée}.mp4`, avec les
     * unités déjà passées par [RtspClient]. Testable seul (sink + horloge factices).
     */
    class SegWriter(
        val dir: File,
        /** Résolution maximale par codec (flux principal uniquement) ; null = pas de limite. */
        val limit: Map<Codec, Pair<Int, Int>>?,
        val sink: Sink,
        val clock: () -> Long = { System.currentTimeMillis() },
        val onSegment: () -> Unit,
    ) {
        // Stays null until onTrack; until then, access units are ignored.
        private var codec: Codec? = null
        // Parameter sets from the SDP, used when the in-band ones are incomplete.
        private var params = emptyList<ByteArray>()
        // Latest in-band parameter-set NAL unit for each type.
        private val ps = HashMap<Int, ByteArray>()
        private var open = false
        private var file: File? = null
        // Wall-clock ms from clock, used as the file name's start.
        private var segStart = 0L
        /** PTS (µs) du début du segment courant. */
        private var segUs0 = 0L
        /** Dernier PTS écrit — sert à calculer la durée du segment. */
        private var lastUs = 0L
        // RTP timestamp of the first accepted keyframe; −1 means the format is not set up yet.
        private var t0 = -1L
        private var lastTs = -1L
        // Sum of the 2^32 increments added for each wrap seen.
        private var wrap = 0L
        private var frames = 0
        private var fmt: MediaFormat? = null
        // Counts only segments that were renamed to .mp4.
        var segments = 0; private set
        /** Flux refusé (résolution au-dessus de la limite ou H.265 non pris en charge) — l'appelant bascule sur le secondaire. */
        var tooBig: String? = null; private set
        val done = ArrayList<File>()

        fun onTrack(c: Codec, sdp: List<ByteArray>) { codec = c; params = sdp }

        // Accumulates parameter sets, sets up the format at the first keyframe, turns RTP time
        // into µs, rolls segments over at keyframes and writes the picture NAL units.
        fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTs: Long) {
            val c = codec ?: return
            if (tooBig != null) return
            val h265 = c == Codec.H265
            val nals = Clips.nals(au)
            // Standard NAL header: in H.265 the type sits in bits 1–6, so 0x40 gives 32; in H.264
            // it is the low 5 bits, so 0x67 gives 7.
            fun ty(n: ByteArray) = if (h265) (n[0].toInt() shr 1) and 63 else n[0].toInt() and 31
            for (n in nals) {
                val t = ty(n)
                // Keeps VPS, SPS and PPS (32–34) for H.265, or SPS and PPS (7, 8) for H.264.
                if (if (h265) t in 32..34 else (t == 7 || t == 8)) ps[t] = n
            }

            // Based on the types RtspClient reported: H.265 IRAP 16–21 or H.264 IDR 5.
            val key = if (h265) nalTypes.any { it in 16..21 } else nalTypes.any { it == 5 }
            if (t0 < 0) {
                if (!key) return                                                 // attendre la 1re image-clé
                // H.265 : pas de MediaMuxer-HEVC avant Android 7 (API 24). On l'annonce, on ne passe pas sous silence.
                if (h265 && Build.VERSION.SDK_INT < 24) { tooBig = "H.265"; return }
                val need = if (h265) 3 else 2
                var sps = (if (h265) listOf(32, 33, 34) else listOf(7, 8)).mapNotNull { ps[it] }
                // Incomplete in-band sets fall back to the SDP sets; with neither, the unit is
                // skipped and the next keyframe tries again.
                if (sps.size != need && params.isNotEmpty()) sps = params
                if (sps.isEmpty()) return
                // taille lue dans le SPS (640×360 à défaut)
                val size = sps.firstOrNull { ty(it) == (if (h265) 33 else 7) }?.let { Sps.size(c, it) }
                    ?: (640 to 360)
                what = (if (h265) "H.265" else "H.264") + " ${size.first}×${size.second}"
                // Under a limit, H.265 with no entry gets 0×0 and is always refused, while H.264
                // with no entry gets no limit. Long and short sides are compared separately, so
                // 1080×1920 passes a 1920×1080 limit but 2560×1440 does not.
                val lim = limit?.let { it[c] ?: if (h265) (0 to 0) else null }
                if (lim != null && (maxOf(size.first, size.second) > maxOf(lim.first, lim.second) ||
                        minOf(size.first, size.second) > minOf(lim.first, lim.second))) { tooBig = what; return }
                // H.264 : SPS dans csd-0, PPS dans csd-1 ; H.265 : tous les jeux de paramètres dans csd-0.
                val f = MediaFormat.createVideoFormat(if (h265) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC, size.first, size.second)
                if (!h265) {
                    val spsn = sps.firstOrNull { ty(it) == 7 } ?: sps[0]
                    val ppsn = sps.firstOrNull { ty(it) == 8 } ?: sps.last()
                    f.setByteBuffer("csd-0", ByteBuffer.wrap(Clips.annexB(listOf(spsn))))
                    f.setByteBuffer("csd-1", ByteBuffer.wrap(Clips.annexB(listOf(ppsn))))
                } else f.setByteBuffer("csd-0", ByteBuffer.wrap(Clips.annexB(sps)))
                fmt = f
                t0 = rtpTs
                lastTs = rtpTs
            }
            // L'horodatage RTP tient sur 32 bits : on compte ses retours à zéro.
            if (rtpTs < lastTs && lastTs - rtpTs > 0x7fffffffL) wrap += 0x100000000L
            lastTs = rtpTs
            // Converts the 90 kHz RTP clock to µs, multiplying first: 90,000 ticks give 1,000,000
            // µs.
            val us = (rtpTs + wrap - t0) * 1000 / 90
            // Drops units stamped before the first keyframe.
            if (us < 0) return

            // nouveau segment à la première image-clé après segMs
            if (!open || (key && us - segUs0 >= segMs * 1000)) {
                // Segments start only on a keyframe; non-key units that arrive while nothing is
                // open are dropped.
                if (!key) return
                if (open) finish()
                val now = clock()
                val f = File(dir, "$now.part")
                try { sink.open(f, fmt ?: return) } catch (e: Exception) {
                    Diag.log("Enregistrement continu : écriture impossible (${e.javaClass.simpleName}) " +
                        "dans ${dir.absolutePath}")
                    throw e
                }
                // PTS written to this file are measured from segUs0.
                open = true; file = f; segStart = now; segUs0 = us; frames = 0
            }
            // Writes only picture slices (H.265 below 32, H.264 1–5), dropping parameter sets and
            // other NAL units.
            val a = nals.filter { if (h265) ty(it) < 32 else ty(it) in 1..5 }
            if (a.isEmpty()) return
            sink.write(Clips.annexB(a), us - segUs0, key)
            lastUs = us
            frames++
        }

        /** Ferme le .part et le range sous sa durée. 5 images ou moins = débris, effacé. */
        fun finish() {
            // Clearing open first makes any repeated call do nothing.
            if (!open) return; open = false
            val f = file ?: return
            val clean = try { sink.close() } catch (e: Exception) { false }
            // Based on the PTS of the last written frame, not on wall time.
            val durMs = (lastUs - segUs0) / 1000
            if (clean && frames > 5 && durMs > 0) {
                // segStart 5000 and durMs 299960 give "5000_299960.mp4".
                val done = File(dir, "${segStart}_${durMs}.mp4")
                if (f.renameTo(done)) { segments++; this.done.add(done) }
            } else f.delete()
            // Runs even when the piece was discarded; its exceptions are swallowed so that
            // recording goes on.
            try { onSegment() } catch (e: Exception) { }
        }

        // Set at the first keyframe, for example "H.264 1920×1080", and reused as the tooBig
        // value.
        var what = ""; private set
    }
}
