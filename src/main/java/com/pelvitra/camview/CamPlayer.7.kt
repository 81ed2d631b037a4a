package com.pelvitra.camview

import android.media.MediaCodec
import android.media.MediaCodecList
import android.os.Handler
import android.os.Looper
import com.pelvitra.camview.profile.StreamProfiles
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class CamPlayer(
    internal var label: String,
    var onStats: ((h265: Boolean, w: Int, h: Int, ips: Double, fps: Double, mbps: Double) -> Unit)? = null,
    var onInfo: ((String) -> Unit)? = null,
) : PlayerGuard.Releasable, VideoTextureView.SurfaceListener {

    internal val main = Handler(Looper.getMainLooper())
    internal var released = false

    /** Instant du dernier trou dans l'arrivée des données : l'intervalle entre images clés repart de zéro. */
    @Volatile internal var arrGapAt = 0L
    /** Intervalle moyen entre deux images clés (ms). */
    @Volatile internal var gopMs = 0L
    /** Mode « images clés seulement » : les autres images ne sont pas décodées. */
    @Volatile internal var keyOnly = false
    @Volatile internal var lagRetry = false
    private var gopLogged = false
    @Volatile private var keyOnlyLagAt = 0L
    private var lastKeyAt = 0L
    /** Délai avant de retenter le direct complet ; doublé à chaque essai. */
    @Volatile private var keyOnlyRetryMs = 30_000L
    private val encryptedLogged = AtomicBoolean()

    /** Étape en cours du démarrage du flux. */
    @Volatile private var stage: String? = null

    private class DecoderException(
        message: String,
        /** La box ne décode pas ce flux (codec / dimension). */
        val unsupported: Boolean = false,
        /** Vidéo chiffrée par l'enregistreur. */
        val encrypted: Boolean = false,
        val softOpen: Boolean = false
    ) : Exception(message)

    inner class Worker : Thread() {
        @Volatile var stopped = false
        var codecIsSoft = false

        inner class Decoder(val h265: Boolean) {
            private val info = MediaCodec.BufferInfo()
            private var sps: ByteArray? = null
            private var pps: ByteArray? = null
            private var vps: ByteArray? = null
            private var width = 0
            private var height = 0
            private var started = false
            private var waitKey = true
            private var lastRender = System.currentTimeMillis()
            /** Les paramètres (VPS/SPS/PPS) de chaque unité d'accès sont réécrits avant le décodeur. */
            private var paramOverride = false
            private var firstFrame = false
            private val sessionStart = System.currentTimeMillis()
            private var sizeChecked = false
            /** Flux soupçonné chiffré ; son SPS brouillé est montré dans le journal. */
            private var encryptedSuspect = false
            private var garbledSps: ByteArray? = null

            // Statistiques 2 s (trafic réseau / débit perçu)
            private var statsT0 = System.currentTimeMillis()
            private var statsBytes = 0L
            private var statsFrames = 0

            /** IPS = images ENTRANTES/s (coté réseau, avant le décodeur). */
            private var statsIn = 0

            fun feed(au: ByteArray, types: IntArray, ts: Long) {
                val now = System.currentTimeMillis()
                statsBytes += au.size
                ResourceMonitor.netBytes.addAndGet(au.size)
                if (!started) {
                    // Unités de paramètres : VPS/SPS/PPS en H.265, SPS/PPS en H.264.
                    if (types.any { if (h265) it in 32..34 else (it == 7 || it == 8) }) {
                        for (nal in splitNals(au)) storeParam(nal)
                    }
                    // The decoder is only configured from a key frame once every parameter set is
                    // known; H.265 also needs the VPS.
                    if (!isKey(types) || sps == null || pps == null || h265 && vps == null) {
                        if (stage != "attente d'une image-clé") setStage("attente d'une image-clé")
                        // The 25 s count runs from the creation of this decoder, not from the last
                        // unit received.
                        if (now - sessionStart > 25000L) {
                            throw DecoderException("Aucune image-clé reçue en 25 s — vérifiez l'intervalle d'images-clés (I-frame) de la caméra")
                        }
                        return
                    }
                    setStage("démarrage du décodeur vidéo (${codecName()})")
                    configure()
                    setStage("décodage des premières images")
                    started = true
                    // The freeze timer restarts when the decoder starts, so time spent waiting for
                    // a key frame does not count.
                    lastRender = now
                }
                // During the hold every unit is dropped and a key frame is required afterwards.
                // Clearing lastKeyAt keeps the hold out of the interval average.
                if (holdUntil > now) {
                    waitKey = true
                    lagRetry = true
                    lastKeyAt = 0L
                    return
                }
                if (waitKey) {
                    if (!isKey(types)) return
                    waitKey = false
                }
                if (isKey(types)) {
                    // A data gap after the last key frame would inflate the interval, so the
                    // measure restarts from this key frame.
                    if (lastKeyAt > 0L && arrGapAt > lastKeyAt) lastKeyAt = 0L
                    if (lastKeyAt > 0L) {
                        // Moyenne glissante de l'intervalle entre images clés
                        val gap = now - lastKeyAt
                        // Rolling average weighting the old value 3 to 1. The first measured gap
                        // is taken as is. Example: average 2000 ms, new gap 4000 ms gives (6000 +
                        // 4000) / 4 = 2500 ms.
                        gopMs = if (gopMs != 0L) (gopMs * 3 + gap) / 4 else gap
                        if (!gopLogged && gopMs > 2500L) {
                            gopLogged = true
                            Diag.log("${who()} — une image clé toutes les ${"%.1f".format(gopMs / 1000.0)} s (Smart Codec / H.265+ ?) : démarrage et mode « images clés » lents")
                        }
                    }
                    lastKeyAt = now
                }
                // The full stream is only retried on a key frame, so decoding restarts from a
                // decodable image.
                if (keyOnly && keyOnlyLagAt > 0L && now - keyOnlyLagAt > keyOnlyRetryMs && isKey(types)) {
                    keyOnly = false
                    keyOnlyLagAt = 0L
                    lagRetry = true
                    // The retry delay doubles up to a 300 s cap: 30, 60, 120, 240, then 300 s.
                    keyOnlyRetryMs = (keyOnlyRetryMs * 2).coerceAtMost(300000L)
                    Diag.log("${who()} — nouvel essai du direct complet (après images clés seulement)")
                }
                if (keyOnly && !isKey(types)) return
                // Counts only the units handed to the decoder, after the hold and key-only
                // filters.
                statsIn++
                val data = if (paramOverride) fixParams(au, types) else au
                try {
                    queue(data, ts)
                    drain()
                } catch (e: IllegalStateException) {
                    // Once an image has been shown or the size checked, the error is not blamed on
                    // the stream size and is rethrown unchanged.
                    if (sizeChecked || firstFrame) throw e
                    if (onTooBig != null) tooBig("flux trop grand pour le décodeur de la box")
                    throw DecoderException(
                        "Cette box ne décode pas le ${codecName()} ${width}×$height — utilisez le flux secondaire",
                        unsupported = true
                    )
                }
                stats(now)
                val lastRender = this.lastRender
                // This check comes before the generic freeze check so a suspected encrypted stream
                // gets its own message.
                if (now - lastRender > 12000L && encryptedSuspect) {
                    if (!encryptedLogged.getAndSet(true)) {
                        Diag.log("${who()} — VIDÉO CHIFFRÉE par l'enregistreur : le flux arrive mais son contenu est brouillé (SPS "
                            + garbledSps?.take(8)?.joinToString("") { "%02x".format(it) }
                            + "…). Hikvision : désactivez « Chiffrement vidéo » dans l'appli Hik-Connect (réglages de l'appareil) ou dans l'enregistreur (Réseau → Paramètres avancés → Accès plateforme).")
                    }
                    throw DecoderException(
                        "Vidéo chiffrée par l'enregistreur (Hik-Connect) — désactivez le chiffrement vidéo",
                        encrypted = true
                    )
                }
                // Before the size check, a freeze is reported as an unsupported stream; afterwards
                // it leads to a reconnection.
                if (now - lastRender > 12000L) {
                    throw DecoderException(
                        if (!sizeChecked) "Cette box ne semble pas décoder ce flux ${codecName()} ${width}×$height — utilisez le flux secondaire"
                        else "Image figée (décodeur) — reconnexion…",
                        unsupported = !sizeChecked
                    )
                }
            }

            private fun codecName() = if (h265) "H.265" else "H.264"

            /** Toutes les 2 s : débit, images/s entrantes et décodées, remontés à la case,
             *  au profil du flux et aux mesures. */
            private fun stats(now: Long) {
                val dt = now - statsT0
                if (dt < 2000) return
                val fps = statsFrames * 1000.0 / dt
                // Example: 500000 bytes in 2000 ms gives 4000000 bits / 2000 / 1000 = 2.0 Mb/s.
                val mbps = statsBytes * 8.0 / dt / 1000.0
                val ips = statsIn * 1000.0 / dt
                statsIn = 0
                // Values are copied before posting, so the main thread sees this window's figures.
                val h265 = this.h265
                val width = this.width
                val height = this.height
                // Checked on the main thread, so no callback runs after release.
                main.post { if (!released) onStats?.invoke(h265, width, height, ips, fps, mbps) }
                // Le profil du flux n'est pas nourri en mode images clés.
                if (!keyOnly) StreamProfiles.recordCam(label, streamKind, h265, width, height, ips, mbps, gopMs, if (codecIsSoft) "logiciel" else "matériel")
                Mesure.stream(label, "${codecName()} ${width}×$height · ${when { keyOnly -> "images clés"; codecIsSoft -> "logiciel"; else -> "matériel" }}${if (gopMs > 0) " · clé ${"%.1f".format(Locale.FRANCE, gopMs / 1000.0)} s" else ""}", ips, fps, mbps)
                val info = "%s %d×%d · %.0f i/s · %.1f Mb/s".format(Locale.FRANCE, codecName(), width, height, fps, mbps)
                statsT0 = now; statsBytes = 0; statsFrames = 0
                main.post { if (!released) onInfo?.invoke(info) }
            }

            /** Le décodeur sait-il décoder cette dimension ? Résultat mis en cache par
             *  (type MIME, largeur, hauteur). */
            private fun findSupport(mime: String, w: Int, h: Int): Boolean {
                val key = "$mime $w $h"
                return supportCache.getOrPut(key) { findSupportUncached(mime, w, h) }
            }

            /** Faute de réponse de la liste des codecs, la dimension est supposée décodable. */
            private fun findSupportUncached(mime: String, w: Int, h: Int): Boolean {
                try {
                    for (mi in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                        // Encoders are skipped. An error reading one codec's capabilities only
                        // rules out that codec.
                        if (mi.isEncoder) continue
                        if (!mi.supportedTypes.any { it.equals(mime, true) }) continue
                        val ok = try {
                            mi.getCapabilitiesForType(mime).videoCapabilities?.isSizeSupported(w, h) ?: false
                        } catch (_: Exception) { false }
                        if (ok) return true
                    }
                    return false
                } catch (_: Exception) {}
                // Reached only when the codec list itself throws.
                return true
            }

            /**
             * 1920×1080 = 2073600 stays below the threshold; 2560×1440 = 3686400 exceeds it.
             */
            private fun isBig() = width * height > 2_100_000
            private fun muteKey() = label + if (isBig()) "#4K" else ""

            /** Flux trop lourd : journalise, note la raison, prévient la case et arrête le worker. */
            private fun tooBig(why: String): Nothing {
                Diag.log("${who()} — $why pour ${codecName()} ${width}×$height : la case repasse au flux secondaire")
                // The reason is prefixed only when the size has not been checked yet.
                tooBigWhy = (if (!sizeChecked) "$why " else "") + "${codecName()} ${width}×$height"
                val onTooBig = onTooBig
                main.post { if (!released) onTooBig?.invoke() }
                // The worker is marked stopped before the exception propagates.
                stopped = true
                throw DecoderException("Flux trop lourd pour la box — flux secondaire…")
            }
        }
    }
}
