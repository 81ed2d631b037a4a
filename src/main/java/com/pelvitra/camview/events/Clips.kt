package com.pelvitra.camview.events

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Environment
import com.pelvitra.camview.Camera
import com.pelvitra.camview.Diag
import com.pelvitra.camview.rtsp.RtspClient
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Vidéos d'alerte : capture RTSP d'un court clip .mp4 par événement, en flux principal si possible, sinon en flux secondaire.
 * Deux raisons de basculer sur le secondaire pour CE clip là :
 * - la caméra REFUSE le principal (erreur RTSP) : on retente le principal après CAM_REFUSED_MS.
 * - la résolution du principal dépasse ce que la box sait relire : c'est mémorisé (MainRefused), le principal n'est plus tenté.
 */
object Clips {
    private const val MAX_PARALLEL = 4

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("clips", Context.MODE_PRIVATE)

    fun enabled(ctx: Context) = prefs(ctx).getBoolean("on", true)
    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("on", on).apply()
    fun target(ctx: Context) = prefs(ctx).getInt("target", TARGET_AUTO)
    fun setTarget(ctx: Context, t: Int) = prefs(ctx).edit().putInt("target", t).apply()
    /**
     * Stored values are clamped to the range 6–30 s.
     */
    fun seconds(ctx: Context) = prefs(ctx).getInt("sec", 15).coerceIn(6, 30)
    fun setSeconds(ctx: Context, s: Int) = prefs(ctx).edit().putInt("sec", s).apply()
    val SECONDS_CHOICES = listOf(10, 15, 20)
    fun hd(ctx: Context) = prefs(ctx).getBoolean("hd", true)
    fun setHd(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("hd", on).apply()
    val QUOTA_CHOICES = listOf(256L, 512L, 1024L, 2048L, 4096L, 8192L)
    fun quotaMb(ctx: Context) = prefs(ctx).getLong("quota", 512)
    fun setQuotaMb(ctx: Context, mb: Long) = prefs(ctx).edit().putLong("quota", mb).apply()

    /** Captures en cours (bornées à MAX_PARALLEL) */
    private val running = AtomicInteger(0)

    /** Place disponible pour les clips dans la mémoire de la box : clips déjà présents + espace utilisable, moins la réserve KEEP_FREE_MB. */
    fun boxRoomMb(ctx: Context): Long {
        val d = boxDir(ctx); d.mkdirs()
        val used = d.listFiles()?.filter { it.name.endsWith(".mp4") }?.sumOf { it.length() } ?: 0L
        val mb = 1024L * 1024L
        // Existing clips count as room because they can be trimmed. For example, 2000 MB usable
        // plus 300 MB of clips minus 400 gives 1900. The result is floored at 0.
        return maxOf(0L, d.usableSpace / mb + used / mb - KEEP_FREE_MB)
    }

    fun clipMbEstimate(ctx: Context): Double {
        // A 15 s HD clip gives 15 × 4 / 8 = 7.5 MB.
        return seconds(ctx) * (if (hd(ctx)) 4.0 else 1.0) / 8.0 // SD ~1 Mbit/s, HD ~4 Mbit/s
    }

    // --- Enregistrements sur clé USB ---
    const val TARGET_AUTO = 0
    const val TARGET_BOX = 1
    const val TARGET_USB = 2
    val USB_QUOTA_CHOICES = listOf(0L, 1024L, 2048L, 4096L, 8192L, 16384L, 32768L, 65536L)
    fun usbQuotaMb(ctx: Context) = prefs(ctx).getLong("usbQuota", 0L)
    fun setUsbQuotaMb(ctx: Context, mb: Long) = prefs(ctx).edit().putLong("usbQuota", mb).apply()

    /** Dossiers de stockage secondaires : les clés USB OTG montées (getExternalFilesDirs renvoie d'emblée la racine propre de l'app, sans demande de droits) */
    fun usbDirs(ctx: Context): List<File> = try {
        // The first entry is primary storage, and null entries stand for volumes that are
        // currently unavailable.
        ctx.getExternalFilesDirs(null).drop(1)
            .filterNotNull()
            .filter { runCatching { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }.getOrDefault(false) }
    } catch (_: Exception) { emptyList() }

    // --- Réserve de place libre laissée dans la mémoire de la box ---
    const val KEEP_FREE_MB = 400L

    /** Dossier des clips dans la mémoire de la box */
    internal fun boxDir(ctx: Context) = File(ctx.filesDir, "clips")

    /** Dossier cible des clips : selon les réglages ; « auto » = la clé usb si elle y est, sinon la mémoire */
    fun dir(ctx: Context): File? {
        // When several USB keys are mounted, the one with the most usable space is chosen.
        val usb = usbDirs(ctx).maxByOrNull { it.usableSpace }?.let { File(it, "clips") }
        val chosen = when (target(ctx)) {
            TARGET_BOX -> boxDir(ctx)
            TARGET_USB -> usb
            else -> usb ?: boxDir(ctx)
        } ?: return null
        chosen.mkdirs()
        return chosen
    }

    /** Le dossier cible actuel est-il celui d'une clé USB */
    fun onUsb(ctx: Context) = dir(ctx)?.let { d -> usbDirs(ctx).any { d.absolutePath.startsWith(it.absolutePath) } } ?: false

    private fun allDirs(ctx: Context) = listOf(boxDir(ctx)) + usbDirs(ctx).map { File(it, "clips") }

    /** Fichier du clip (mémoire ou usb), null si introuvable */
    fun find(ctx: Context, name: String): File? {
        // Names containing a path separator or "..", or blank names, are rejected, so lookups stay
        // inside the clip folders.
        if (name.isBlank() || '/' in name || ".." in name) return null
        // The box folder is searched first, and the first matching file wins.
        return allDirs(ctx).map { File(it, name) }.firstOrNull { it.isFile }
    }

    /** Supprime le clip quel que soit son support */
    fun delete(ctx: Context, name: String) { find(ctx, name)?.delete() }

    /** Supprime TOUS les clips (mémoire + clés usb) et leurs références d'événements (purgées d'un coup).
     *  Ne touche ni aux réglages vidéo ni à l'activation. Retourne le compte et les octets libérés. */
    fun clearAll(ctx: Context): Pair<Int, Long> {
        val names = HashSet<String>()
        var n = 0; var bytes = 0L
        allDirs(ctx).forEach { d ->
            d.listFiles()?.filter { it.isFile && it.name.endsWith(".mp4") }?.forEach {
                val len = it.length()
                // Only files that were actually deleted are counted and have their event
                // references dropped.
                if (it.delete()) { n++; bytes += len; names.add(it.name) }
            }
        }
        EventLog.dropClips(ctx, names)
        Diag.log("Enregistrements : " + n + " vidéo(s) des alertes effacée(s) (" + (bytes / (1024 * 1024)) + " Mo)")
        return n to bytes
    }

    class Usage(val count: Int, val usedMb: Long, val freeMb: Long, val onUsb: Boolean, val path: String, val usbPresent: Boolean)

    /** État pour l'UI (lecture seule, ne modifie rien) */
    fun usage(ctx: Context): Usage {
        val d = dir(ctx)
        /**
         * The count and the used space cover every folder, not only the current target.
         */
        val files = allDirs(ctx).flatMap { it.listFiles()?.filter { f -> f.name.endsWith(".mp4") } ?: emptyList() }
        val used = files.sumOf { it.length() } / (1024 * 1024)
        val disk = d?.let { it.usableSpace / (1024 * 1024) } ?: 0L
        // Mémoire de la box : place libre plafonnée par ce qui reste sous le quota configuré
        val free = if (d == null || onUsb(ctx)) disk else minOf(disk, maxOf(0L, quotaMb(ctx) - used))
        return Usage(files.size, used, free, onUsb(ctx), d?.absolutePath ?: "", usbDirs(ctx).isNotEmpty())
    }

    /** Réglages et état des clips, sérialisés en JSON */
    @Throws(org.json.JSONException::class)
    fun usageJson(ctx: Context): org.json.JSONObject {
        val st = usage(ctx)
        return org.json.JSONObject()
            .put("enabled", enabled(ctx)).put("target", target(ctx)).put("seconds", seconds(ctx))
            .put("hd", hd(ctx)).put("quotaMb", quotaMb(ctx)).put("count", st.count)
            .put("usedMb", st.usedMb).put("freeMb", st.freeMb).put("onUsb", st.onUsb).put("usbPresent", st.usbPresent)
    }

    /** Fait de la place dans le dossier cible (via ClipParts) */
    fun trim(ctx: Context) {
        val d = dir(ctx) ?: return
        ClipParts.trim(ctx, d)
    }

    /** Lance en tâche de fond la capture du clip de l'alerte eventId de la caméra cam */
    fun record(ctx: Context, cam: Camera, eventId: Long) {
        if (!enabled(ctx)) return
        // Vidéos d'alerte non autorisées pour cette caméra (ClipParts) : rien à faire
        if (!ClipParts.rec(ctx, cam.id)) return
        if (running.incrementAndGet() > MAX_PARALLEL) { running.decrementAndGet(); Diag.log("Vidéo d'événement ignorée (" + cam.name + ") : déjà " + MAX_PARALLEL + " en cours"); return }
        val app = ctx.applicationContext
        val dir = dir(app) ?: run { running.decrementAndGet(); return }
        // The counter is decremented in the finally block, so a failed capture still frees its
        // slot.
        Thread {
            try {
                trim(app)
                val file = "$eventId.mp4"
                val out = File(dir, file)
                // Principal seulement s'il n'est pas marqué trop grand pour la box ET pas refusé par la caméra
                val tryMain = hd(app) && !com.pelvitra.camview.profile.MainRefused.has(app, cam.id)
                // The main stream is tried only if HD is on, the box can replay it, and the
                // camera's refusal window has expired.
                val main = tryMain && !camRefused(cam.id)
                if (tryMain && !main) Diag.log("Vidéo d'événement (" + cam.name + ") : flux principal encore refusé par la caméra → flux secondaire")
                // A true argument to url selects the secondary stream, as in the fallbacks below,
                // and the size limit is passed only for the main stream.
                var res = capture(cam.url(!main), out, seconds(app) * 1000L, if (main) maxSize(app) else null).let { if (main && it is Res.Ok) Res.Ok(it.what, true) else it }
                if (main && res is Res.Refused) {
                    // Refus de la caméra : on re-prend le même clip en flux secondaire, sans le gâcher.
                    // On note le refus : après CAM_REFUSED_MS on rejouera le principal.
                    out.delete()
                    refusedUntil[cam.id] = now() + CAM_REFUSED_MS; refusedWhy[cam.id] = res.why
                    Diag.log("Vidéo d'événement (" + cam.name + ") : la caméra refuse son flux principal (" + res.why + ") → vidéo en flux secondaire ; flux principal réessayé dans " + (CAM_REFUSED_MS / 60000) + " min (souvent : trop de connexions au flux principal — enregistreur, téléphone — ou caméra à redémarrer)")
                    res = capture(cam.url(true), out, seconds(app) * 1000L, null)
                } else if (main && res is Res.Ok) {
                    // Removing the reason clears the camera from refusedLabel.
                    if (refusedWhy.remove(cam.id) != null) Diag.log("Vidéo d'événement (" + cam.name + ") : flux principal de nouveau accepté par la caméra")
                }
                // TooBig can only come from a main-stream capture, because the secondary one has
                // no limit.
                if (res is Res.TooBig) {
                    // La box ne sait pas relire ce format : persistant, pas transitoire → on mémorise, flux secondaire
                    out.delete()
                    com.pelvitra.camview.profile.MainRefused.add(app, cam.id, cam.name, res.what)
                    Diag.log("Vidéo d'événement (" + cam.name + ") : flux principal " + res.what + " trop grand pour être relu sur cette box → flux secondaire")
                    res = capture(cam.url(true), out, seconds(app) * 1000L, null)
                }
                if (res is Res.Ok) {
                    EventLog.setClip(app, eventId, file)
                    // Une ligne au journal par caméra, au premier clip réussi : la qualité réellement obtenue
                    if (loggedQuality.add(cam.id)) Diag.log("Vidéo d'événement (" + cam.name + ") : " + res.what + ", " + seconds(app) + " s, " + (out.length() / 1024) + " Ko (" + (if (main && res.main) "flux principal" else "flux secondaire") + ")")
                } else out.delete()
            } catch (t: Throwable) {
                // Un clip raté ne doit jamais remonter comme erreur fatale de l'appli
                Diag.log("Vidéo d'événement (" + cam.name + ") : " + t.message)
            } finally {
                running.decrementAndGet()
            }
        }.apply { name = "clip"; isDaemon = true }.start()
    }

    // --- Suivi des refus du flux principal par la caméra : on retente le principal après CAM_REFUSED_MS ---
    @JvmField internal var CAM_REFUSED_MS = 10 * 60_000L
    @JvmField internal var clock: () -> Long = { System.currentTimeMillis() }
    @JvmField internal val refusedUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()
    @JvmField internal val refusedWhy = java.util.concurrent.ConcurrentHashMap<String, String>()
    private fun now() = clock()
    /**
     * A camera with no entry reads as 0, meaning not refused.
     */
    private fun camRefused(id: String) = (refusedUntil[id] ?: 0L) > now()
    private val loggedQuality = java.util.Collections.synchronizedSet(HashSet<String>())

    /** Cameras dont the main stream has been refused recently, for the screen */
    fun refusedLabel(ctx: Context): String {
        // If the cameras cannot be loaded, the raw ids are shown.
        val names = try { com.pelvitra.camview.CameraStore.load(ctx).associate { it.id to it.name } } catch (t: Throwable) { emptyMap<String, String>() }
        // Entries stay until the main stream succeeds, so after the window they show "new try at
        // next alert".
        val parts = refusedWhy.keys.map { id -> (names[id] ?: id) + " : " + refusedWhy[id] + if (camRefused(id)) " (vidéos d'alerte en flux secondaire)" else " (nouvel essai à la prochaine alerte)" }
        return if (parts.isEmpty()) "aucune" else parts.joinToString(" · ")
    }

    /** Résultat de capture : refusée = la caméra a répondu une erreur RTSP avant le début du flux ;
     *  trop grand = résolution au-delà de ce que la box sait relire. */
    internal sealed class Res {
        object Fail : Res()
        class Ok(val what: String, val main: Boolean) : Res()
        class Refused(val why: String) : Res()
        class TooBig(val what: String) : Res()
    }

    /** Taille max (largeur, hauteur) lisible par la box, par codec ; null si les capacités de la box sont inconnues. */
    internal fun maxSize(ctx: Context): Map<com.pelvitra.camview.rtsp.Codec, Pair<Int, Int>>? = try {
        val caps = com.pelvitra.camview.cap.BoxCaps.info(ctx)
        val m = HashMap<com.pelvitra.camview.rtsp.Codec, Pair<Int, Int>>()
        caps.h264?.let { m[com.pelvitra.camview.rtsp.Codec.H264] = it.maxW to it.maxH }
        caps.h265?.let { m[com.pelvitra.camview.rtsp.Codec.H265] = it.maxW to it.maxH }
        m
    } catch (t: Throwable) { null }

    private fun capture(url: String, out: File, durMs: Long, limit: Map<com.pelvitra.camview.rtsp.Codec, Pair<Int, Int>>?): Res {
        var what = ""
        var tooBig: String? = null
        var muxer: MediaMuxer? = null
        var track = -1
        var codec: com.pelvitra.camview.rtsp.Codec? = null
        var params = emptyList<ByteArray>()
        // Derniers jeux de paramètres vus dans le flux (SPS/PPS ; VPS/SPS/PPS en HEVC), le SDP sert de repli
        val sps = HashMap<Int, ByteArray>()
        var muxing = false
        var firstTs = -1L; var lastTs = -1L; var wrap = 0L; var frames = 0
        // Délai max = durée du clip + marge
        val wallDeadline = System.currentTimeMillis() + durMs + 15_000
        val c = RtspClient(url)
        // Filet : si le flux décroche, on coupe tout seul
        val watchdog = Thread {
            try { Thread.sleep(durMs + 20_000) } catch (e: InterruptedException) { return@Thread }
            c.close()
        }.apply { isDaemon = true; start() }
        var errRtsp: String? = null
        try {
            c.run(object : com.pelvitra.camview.rtsp.RtspListener {
                override fun onTrack(t: com.pelvitra.camview.rtsp.VideoTrack) { codec = t.codec; params = t.sdpParams }
                override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {
                    val cd = codec ?: return
                    val hevc = cd == com.pelvitra.camview.rtsp.Codec.H265
                    // Extrait les jeux de paramètres de chaque access unit ; on garde le dernier de chaque type
                    for (n in nals(au)) {
                        // The NAL type sits in bits 1–6 of the first byte for HEVC and in the low
                        // 5 bits for H.264. Types 32–34 are VPS/SPS/PPS, and 7/8 are SPS/PPS.
                        val t = if (hevc) ((n[0].toInt() shr 1) and 0x3F) else (n[0].toInt() and 0x1F)
                        if ((hevc && t in 32..34) || (!hevc && (t == 7 || t == 8))) sps[t] = n
                    }
                    // The IRAP types 16–21 mark an HEVC keyframe, and IDR type 5 marks an H.264
                    // one. The flag applies to the whole access unit.
                    val keySum = if (hevc) nalTypes.any { it in 16..21 } else nalTypes.any { it == 5 }
                    if (!muxing) {
                        if (!keySum) return // attend une image-clé avant d'ouvrir le .mp4 (la lecture part à une clé)
                        // Pas de HEVC avant Android 7 : on abandonne ce flux
                        if (hevc && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { c.close(); return }
                        val needed = if (hevc) listOf(32, 33, 34) else listOf(7, 8)
                        val have = sps.entries.filter { it.key in needed }.map { it.value }
                        // In-band parameter sets are used only when every needed type was seen.
                        // Otherwise the SDP sets are used, unless there are none, in which case
                        // the partial in-band set is kept.
                        val spsNals = if (have.size == needed.size || params.isEmpty()) have else params
                        // With no parameter sets at all, the muxer is not opened and the next
                        // keyframe is waited for.
                        if (spsNals.isEmpty()) return
                        // Dimensions tirées du SPS (640×360 à défaut)
                        val spsNal = spsNals.firstOrNull {
                            if (hevc) ((it[0].toInt() shr 1) and 0x3F) == 33 else (it[0].toInt() and 0x1F) == 7
                        }
                        val dim = spsNal?.let { com.pelvitra.camview.rtsp.Sps.size(cd, it) } ?: (640 to 360)
                        what = (if (hevc) "H.265 " else "H.264 ") + dim.first + "×" + dim.second
                        // If the box capabilities are unknown, no check is made. If a codec is
                        // missing from the capabilities, HEVC gets 0×0, which marks any HEVC size
                        // too big, while H.264 goes unchecked.
                        val lim = limit?.let { it[cd] ?: if (hevc) 0 to 0 else null }
                        // Long side is compared with long side and short with short, so rotation
                        // does not matter. For example, 1080×1920 passes against 1920×1080, but
                        // 2560×1440 fails.
                        if (lim != null && (maxOf(dim.first, dim.second) > maxOf(lim.first, lim.second) || minOf(dim.first, dim.second) > minOf(lim.first, lim.second))) { tooBig = what; c.close(); return }
                        val fmt = MediaFormat.createVideoFormat(if (hevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC, dim.first, dim.second)
                        if (hevc) {
                            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(spsNals)))
                        } else {
                            // If no NAL of the expected type is present, the first entry is used
                            // as SPS and the last as PPS.
                            val sp = spsNals.firstOrNull { (it[0].toInt() and 0x1F) == 7 } ?: spsNals[0]
                            val pp = spsNals.firstOrNull { (it[0].toInt() and 0x1F) == 8 } ?: spsNals.last()
                            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(listOf(sp))))
                            fmt.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(listOf(pp))))
                        }
                        val m = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                        track = m.addTrack(fmt); m.start(); muxer = m
                        // The timeline starts at this keyframe, so the clip's first sample is at 0
                        // µs.
                        muxing = true; firstTs = rtpTimestamp; lastTs = rtpTimestamp
                    }
                    // RTP 90 kHz : on suit les rollovers pour produire un PTS monotone
                    if (rtpTimestamp < lastTs && lastTs - rtpTimestamp > Int.MAX_VALUE) wrap += 1L shl 32
                    lastTs = rtpTimestamp
                    val ts = (rtpTimestamp + wrap - firstTs)
                    // The RTP clock runs at 90 kHz, so 90000 ticks is 1,000,000 µs and a 15 s clip
                    // is 1,350,000 ticks.
                    val us = ts * 1000 * 1000 / 90000
                    // Frames stamped before the first keyframe would get a negative PTS, so they
                    // are dropped.
                    if (us < 0) return
                    // HEVC : images = NALs de type < 32 ; H.264 : slices = 1‑5
                    val nals = nals(au).filter { if (hevc) ((it[0].toInt() shr 1) and 0x3F) < 32 else (it[0].toInt() and 0x1F) in 1..5 }
                    if (nals.isEmpty()) return
                    val frame = annexB(nals)
                    val info = MediaCodec.BufferInfo().apply { set(0, frame.size, us, if (keySum) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) }
                    muxer?.writeSampleData(track, ByteBuffer.wrap(frame), info)
                    frames++
                    if (us >= durMs * 1000L || System.currentTimeMillis() > wallDeadline) c.close()
                }
            })
        } catch (e: Exception) {
            if (!muxing) {
                Diag.log("Vidéo d'événement : " + Camera.masked(url) + " — " + e.message)
                // Erreur RTSP (403 etc.) : la caméra refuse ce flux — on retombera sur le secondaire ET on rejouera le principal plus tard
                if (e is com.pelvitra.camview.rtsp.RtspException && e.code > 0) errRtsp = e.message ?: ("RTSP " + e.code)
            }
        } finally {
            watchdog.interrupt()
            // If stop fails, the file is not usable, so the frame count is zeroed and the result
            // becomes Fail.
            try { muxer?.stop() } catch (e: Exception) { frames = 0 }
            try { muxer?.release() } catch (e: Exception) {}
        }
        // TooBig takes precedence over a refusal, since closing the client on purpose can also
        // raise an error.
        tooBig?.let { return Res.TooBig(it) }
        errRtsp?.let { return Res.Refused(it) }
        // At least 6 frames are needed. The limit is non-null only for main-stream captures with
        // known box capabilities, so Ok.main reflects that.
        return if (frames > 5) Res.Ok(what, limit != null) else Res.Fail
    }

    /** NALs → flux Annex B (00 00 00 01 + NAL) */
    @Throws(IOException::class)
    internal fun annexB(nals: List<ByteArray>) = java.io.ByteArrayOutputStream().apply {
        // Every NAL gets a 4-byte start code, including the csd buffers.
        nals.forEach { write(byteArrayOf(0, 0, 0, 1)); write(it) }
    }.toByteArray()

    /** AU (start codes) → NAL, codes retirés */
    internal fun nals(au: ByteArray): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var start = -1
        var i = 0
        // Un zéro juste avant 00 00 01 (start code sur 4 octets) n'appartient pas au NAL précédent
        while (i + 3 <= au.size) {
            if (au[i].toInt() == 0 && au[i + 1].toInt() == 0 && au[i + 2].toInt() == 1) {
                // The zero in front of a 4-byte start code is trimmed from the previous NAL. Empty
                // NALs are skipped.
                if (start >= 0) { var e = i; if (e > start && au[e - 1] == 0.toByte()) e--; if (e > start) out.add(au.copyOfRange(start, e)) }
                start = i + 3; i = start
            } else i++
        }
        // The last NAL runs to the end of the buffer. Input without any start code yields an empty
        // list.
        if (start >= 0 && start < au.size) out.add(au.copyOfRange(start, au.size))
        return out
    }
}
