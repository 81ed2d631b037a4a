package com.pelvitra.camview.rec

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface
import com.pelvitra.camview.CamPlayer
import com.pelvitra.camview.Diag
import java.io.File

/**
 * Lecture d'un fichier enregistré : la piste vidéo est décodée vers la Surface,
 * cadencée par chronomètre (PTS relatifs à la première image rendue).
 * `paused` = pause sans fin, `seekUs` = demande de saut.
 */
class FilePlayer(
    val file: File,
    private val surface: Surface,
    // startMs = où commencer (ms) ; 0 = début.
    private val startMs: Long,
    // (w, h, skewX) : skewX = facteur d'étirement horizontal à
    // compenser à l'affichage — voir le calcul dans run().
    private val onSize: (Int, Int, Float) -> Unit, private val onEnd: () -> Unit, private val onError: (String) -> Unit
) : Thread("rec-player") {

    @Volatile var quit = false
    @Volatile var paused = false
    /** Position/durée courantes (ms). */
    @Volatile var posMs = 0L
    @Volatile var durMs = 0L
    @Volatile var shown = 0
    // Vidéo au-delà de 1920×1088 : un refus du décodeur est retenté après les pauses de RETRY_MS.
    @Volatile var big = false
    @Volatile var ended = false
    /** Demande de saut (µs, image clé) — lue/effacée par le thread de décodage. */
    @Volatile var seekUs = -1L
    @Volatile var error: String? = null

    /** Arrêt + attente de la fin du thread (1,5 s au plus). */
    fun halt() {
        quit = true
        interrupt()
        // If the thread is still running after 1.5 s, halt() returns anyway.
        try { join(1500) } catch (_: InterruptedException) {}
    }

    init { isDaemon = true }

    private fun shortMime(m: String) = when {
        "hevc" in m -> "H.265"; "avc" in m -> "H.264"; else -> m.substringAfter('/')
    }

    private fun fail(msg: String, e: Throwable?) {
        error = msg
        Diag.log("Enregistrements : lecture impossible (${file.name}, ${file.length() / 1024} ko) — $msg" +
            if (e != null) " [${e::class.java.simpleName}: ${e.message ?: ""}]" else "")
        onError(msg)
    }

    override fun run() {
        // Lecture d'un fichier = métadonnées vidéo + décodeur
        var ext: MediaExtractor? = null
        var codec: MediaCodec? = null
        try {
            // Files under 2048 bytes are rejected before the extractor opens them.
            if (file.length() < 2048) { fail("fichier vide ou incomplet", null); return }
            ext = MediaExtractor()
            ext.setDataSource(file.absolutePath)
            var ti = -1; var fmt: MediaFormat? = null
            for (i in 0 until ext.trackCount) {
                val f = ext.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/")) { ti = i; fmt = f; break }
            }
            if (ti < 0 || fmt == null) { fail("aucune piste vidéo", null); return }
            ext.selectTrack(ti)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
            val fw = fmt.getInteger(MediaFormat.KEY_WIDTH); val fh = fmt.getInteger(MediaFormat.KEY_HEIGHT)
            // The duration is stored in µs. It is 0 when absent.
            durMs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L
            // Jusqu'à 1280×720 : décodeur logiciel s'il y en a un, sinon celui par défaut.
            val px = fw.toLong() * fh
            val dec = if (px <= 921_600L) softName(mime) else null
            big = px > 2_088_960L

            var attempt = 0
            var name = "?"
            while (true) { try {
                codec = try {
                    // If the software decoder cannot be created by name, the default decoder for
                    // the mime type is used.
                    if (dec != null) MediaCodec.createByCodecName(dec) else MediaCodec.createDecoderByType(mime)
                } catch (_: Throwable) {
                    MediaCodec.createDecoderByType(mime)
                }
                name = try { codec!!.name } catch (_: Throwable) { dec ?: "?" }

                // Certains décodeurs logiciels étirent l'image quand la largeur n'est pas
                // un multiple de 128 : facteur horizontal à compenser à l'affichage.
                var skewX = 1f
                val soft = name.startsWith("c2.android.") || name.startsWith("OMX.google.")
                if (soft && fw % 128 != 0 && CamPlayer.softAlignBug()) {
                    // Example: fw = 1000 gives w128 = 1024 and skewX = 1.024. fw = 1920 is already
                    // a multiple of 128, so it keeps 1.
                    val w128 = (fw + 127) / 128 * 128
                    skewX = w128.toFloat() / fw.toFloat()
                }
                // Taille communiquée au rendu une seule fois, au premier essai.
                if (attempt == 0) onSize(fw, fh, skewX)
                codec!!.configure(fmt, surface, null, 0)
                codec!!.start()
                if (attempt > 0) Diag.log("Enregistrements : ${file.name} — décodeur ${shortMime(mime)} ${fw}×$fh accepté au ${attempt + 1}e essai")
                break
            } catch (e: Throwable) {
                // The failed codec is released before a retry so it is not leaked.
                runCatching { codec?.release() }; codec = null
                if (quit) return
                // Retries happen only for videos above 1920×1088, one per RETRY_MS entry, so with
                // two pauses the decoder is tried three times before the error is rethrown.
                if (!big || attempt >= RETRY_MS.size) throw e
                val wait = RETRY_MS[attempt]
                Diag.log("Enregistrements : ${file.name} — décodeur ${shortMime(mime)} ${fw}×$fh refusé " +
                    "(${e::class.java.simpleName}) · décodeurs ouverts : " +
                    "caméras ${CamPlayer.hwActiveCount()}, TV ${CamPlayer.externalHwCount()} → nouvel essai dans ${wait / 1000.0} s".replace(".0 s", " s"))
                attempt++
                try { Thread.sleep(wait) } catch (_: InterruptedException) { return }
                if (quit) return
            } }

            // Boucle de décodage : cadencement par chronomètre (PTS relatifs).
            if (startMs > 0L) { ext.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC); posMs = startMs }
            val info = MediaCodec.BufferInfo()
            var inEos = false
            var basePtsUs = 0L; var baseNs = -1L
            val wallStart = System.currentTimeMillis()   // pour le délai « aucune image »
            while (!quit) {
                val sk = seekUs
                if (sk >= 0) {   // saut (image clé) : flush du décodeur, re-départ du chronomètre au prochain rendu
                    seekUs = -1L; ext.seekTo(sk, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    // The flush drops queued buffers. Clearing inEos and ended lets playback
                    // resume after a seek, even once the stream has ended.
                    codec!!.flush(); ended = false; baseNs = -1L; inEos = false
                }
                // The clock restarts on resume; otherwise every frame after a pause would be late
                // and play without waiting.
                if (paused || ended) { try { sleep(40) } catch (_: InterruptedException) {}; baseNs = -1L; continue }
                if (!inEos) {
                    val ii = codec!!.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = codec!!.getInputBuffer(ii)
                        // A null input buffer is treated as end of stream.
                        val n = if (buf != null) ext.readSampleData(buf, 0) else -1
                        if (n < 0) { codec!!.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                        else { codec!!.queueInputBuffer(ii, 0, n, ext.sampleTime, 0); ext.advance() }
                    }
                }
                val oi = codec!!.dequeueOutputBuffer(info, 10_000)
                when {
                    oi >= 0 -> {
                        if (info.size > 0) {
                            if (baseNs < 0) { baseNs = System.nanoTime(); basePtsUs = info.presentationTimeUs }
                            // En retard, ou plus de ~2 s d'avance : rendu sans attendre.
                            val dueNs = baseNs + (info.presentationTimeUs - basePtsUs) * 1000L
                            val lag = (dueNs - System.nanoTime()) / 1_000_000
                            // A lag of zero or less means the frame is late. Over 2000 ms it is
                            // treated as a timestamp jump. Both render at once.
                            if (lag in 1..2000) { try { sleep(lag) } catch (_: InterruptedException) {} }
                            codec!!.releaseOutputBuffer(oi, true); posMs = info.presentationTimeUs / 1000L; shown++
                        } else codec!!.releaseOutputBuffer(oi, false)
                        // ended parks the loop in the sleep branch until a seek clears it.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { ended = true; onEnd() }
                    }
                    else -> {
                        // Checked only on empty output polls. The 8 s count from the start of the
                        // decode loop, not from decoder opening.
                        if (shown == 0 && System.currentTimeMillis() - wallStart > 8000) { fail("aucune image en 8 s (décodeur $name)", null); return }
                    }
                }
            }
        } catch (e: Throwable) {
            // Errors raised while quitting, such as from halt()'s interrupt, are not reported.
            if (!quit) fail("erreur du lecteur", e)
        } finally {
            // Each release has its own try, so one failure does not skip the others.
            try { codec?.stop() } catch (_: Throwable) {}
            try { codec?.release() } catch (_: Throwable) {}
            try { ext?.release() } catch (_: Throwable) {}
        }
    }

    /** Premier décodeur logiciel (c2.android.* / OMX.google.*) acceptant ce type mime, null sinon. */
    private fun softName(mime: String): String? = runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { ci ->
                !ci.isEncoder && (ci.name.startsWith("c2.android.") || ci.name.startsWith("OMX.google.")) &&
                    ci.supportedTypes.any { it.equals(mime, true) }
            }?.name
    }.getOrNull()

    companion object {
        /** Pauses (ms) avant chaque nouvel essai d'ouverture du décodeur. */
        @JvmField var RETRY_MS = longArrayOf(1500L, 3000L)
    }
}
