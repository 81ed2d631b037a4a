package com.pelvitra.camview

import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.pelvitra.camview.rtsp.Codec
import com.pelvitra.camview.rtsp.VideoTrack
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lecteur d'un flux unique : décodage vidéo (MediaCodec) sur la surface de la
 * cellule, avec mise en attente (« parking ») du décodeur matériel.
 */
class CamPlayer : PlayerGuard.Releasable, VideoTextureView.SurfaceListener {
    @Volatile private var codecBig = false
    @Volatile internal var keyOnly = false
    @Volatile private var parked: Parked? = null
    internal var released = false
    private var surface: Surface? = null
    internal var label = ""
    internal val main = Handler(Looper.getMainLooper())
    private val parkLock = Any()
    private val parkTimeout = Runnable { releaseParked("délai expiré") }

    /** Décodeur matériel gardé ouvert (vidé) pour une reprise sur la même surface. */
    private class Parked(
        val mc: MediaCodec,
        val mime: String,
        val w: Int,
        val h: Int,
        val big: Boolean,
        val surface: Surface,
        val at: Long
    )

    internal inner class Worker(private val surface: Surface) : Thread() {
        private var codec: MediaCodec? = null
        @Volatile private var codecGood = false
        @Volatile internal var codecH265 = false
        private var codecHw = false
        internal var codecIsSoft = false
        private var codecSoftFull = false
        @Volatile private var parkH = 0
        @Volatile private var parkW = 0

        private fun releaseCodec() {
            val codec = this.codec ?: return
            val codecIsSoft = this.codecIsSoft
            val codecHw = this.codecHw
            val mime = if (codecH265) "video/hevc" else "video/avc"
            if (PARK_ENABLED && codecHw && !codecIsSoft && !released) {
                val reason = when {
                    !codecGood -> "aucune image ou erreur du décodeur"
                    keyOnly -> "images clés seulement"
                    parkW <= 0 -> "taille inconnue"
                    !surface.isValid -> "surface fermée"
                    else -> null
                }
                // Chaque raison n'est journalisée qu'une fois par cellule.
                if (reason != null && PARK_LOG.add("$label|non:$reason")) {
                    Diag.log("${who()} — décodeur matériel non gardé ($reason) : fermeture normale")
                }
            }
            if (PARK_ENABLED && codecHw && !codecIsSoft && codecGood &&
                !released && !keyOnly && parkW > 0 && surface.isValid
            ) {
                // Clearing the interrupt flag first keeps tryAcquire from failing at once on an
                // interrupted thread. The flag is restored on every exit path.
                val interrupted = Thread.interrupted()
                val acquired = try {
                    // If the fair single permit is not obtained within 4 s, the flush still runs,
                    // just without holding it. The permit is released only if it was acquired.
                    CODEC_OPEN.tryAcquire(4L, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    false
                }
                val flushed = try {
                    codec.flush()
                    true
                } catch (_: Throwable) {
                    false
                } finally {
                    if (acquired) CODEC_OPEN.release()
                }
                // Only a codec that flushed without throwing is kept. On failure it falls through
                // to the normal stop and release below.
                if (flushed) {
                    // Any codec already kept is handed to releaseParked before this one takes its
                    // place.
                    releaseParked("remplacé")
                    synchronized(parkLock) {
                        parked = Parked(codec, mime, parkW, parkH, codecBig, surface, SystemClock.elapsedRealtime())
                    }
                    // Le créneau « grand décodeur » reste compté pour le décodeur gardé.
                    if (codecBig) {
                        codecBig = false
                    }
                    // Nulling the field means a later releaseCodec returns at once and never stops
                    // the kept codec. The decoder counters are also left untouched.
                    this.codec = null
                    this.codecHw = false
                    codecGood = false
                    main.removeCallbacks(parkTimeout)
                    // The pending timeout is removed first, so only one timer exists and it
                    // restarts from this park.
                    main.postDelayed(parkTimeout, PARK_MS)
                    PARKS.incrementAndGet()
                    if (interrupted) interrupt()
                    return
                }
                if (interrupted) interrupt()
            }
            // HW_RELEASING counts hardware codecs between here and the 700 ms timer that
            // decrements it. In legacy mode the hardware count is dropped at once instead.
            if (codecHw) {
                if (testLegacyRelease) {
                    hwDec(mime)
                } else {
                    HW_RELEASING.incrementAndGet()
                }
                lastReleasingAt = SystemClock.elapsedRealtime()
            }
            val interrupted = Thread.interrupted()
            setStage("libération du décodeur")
            val acquired = if (!testLegacyRelease) {
                try {
                    CODEC_OPEN.tryAcquire(4L, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    false
                }
            } else {
                false
            }
            val start = System.currentTimeMillis()
            try {
                if (!codecIsSoft) {
                    testReleaseHook?.invoke()
                }
                // stop and release are caught separately, so release still runs when stop throws.
                try {
                    codec.stop()
                } catch (_: Exception) {
                }
                try {
                    codec.release()
                } catch (_: Exception) {
                }
            } finally {
                if (acquired) CODEC_OPEN.release()
            }
            val elapsed = System.currentTimeMillis() - start
            // The whole-second figure is truncated; for example, 3999 ms is logged as 3 s.
            if (elapsed > 3000L) {
                Diag.log(
                    "${who()} — fermeture du décodeur ${if (codecIsSoft) "logiciel" else "matériel"} lente : ${elapsed / 1000} s"
                )
            }
            this.codec = null
            // These counters drop exactly once per codec, because the field is cleared here and
            // the early return above skips a second call.
            ResourceMonitor.decoders.decrementAndGet()
            if (codecIsSoft) {
                this.codecIsSoft = false
                SOFT_ACTIVE.decrementAndGet()
            }
            if (codecSoftFull) {
                codecSoftFull = false
                SOFT_FULL.decrementAndGet()
            }
            if (codecBig) {
                codecBig = false
                HW_BIG.decrementAndGet()
            }
            if (codecHw) {
                this.codecHw = false
                if (!testLegacyRelease) {
                    // Le décompte matériel n'est rendu que 700 ms après la libération.
                    HW_TIMER.schedule(Runnable {
                        hwDec(mime)
                        HW_RELEASING.decrementAndGet()
                        lastReleasingAt = SystemClock.elapsedRealtime()
                        // This wakes every thread waiting on HW_LOCK after the hardware count has
                        // dropped.
                        synchronized(HW_LOCK) {
                            HW_LOCK.notifyAll()
                        }
                    }, 700L, TimeUnit.MILLISECONDS)
                }
            }
            if (interrupted) interrupt()
        }

        internal inner class Decoder(private val track: VideoTrack) {
            private var encryptedSuspect = false
            private var extTs = 0L
            private var firstFrame = false
            private var garbledSps: ByteArray? = null
            private var height = 0
            private var lastRender = 0L
            private var paramOverride = false
            private var pps: ByteArray? = null
            private var sps: ByteArray? = null
            private var spsLogged = false
            private var started = false
            private var statsBytes = 0L
            private var statsFrames = 0
            private var statsIn = 0
            private var vps: ByteArray? = null
            private var waitKey = false
            private var width = 0
            internal val h265 = track.codec == Codec.H265
            private var lastTs = -1L
            private val info = MediaCodec.BufferInfo()
            private var sizeChecked = true
            private val sessionStart = System.currentTimeMillis()
            private var statsT0 = System.currentTimeMillis()

            /**
             * SDP parameters seed the stored VPS/SPS/PPS before any stream data arrives.
             */
            init {
                for (param in track.sdpParams) {
                    storeParam(param)
                }
            }

            /**
             * An H.265 type sits in bits 1–6 of the first byte; for example, 0x40 gives 32 (VPS).
             * An H.264 type sits in the low 5 bits; for example, 0x67 gives 7 (SPS).
             */
            private fun nalType(nal: ByteArray): Int =
                if (h265) (nal[0].toInt() shr 1) and 0x3f else nal[0].toInt() and 0x1f

            private fun storeParam(nal: ByteArray) {
                // Empty units are skipped because nalType reads nal[0].
                if (nal.isEmpty()) return
                val type = nalType(nal)
                if (h265) {
                    when (type) {
                        32 -> vps = nal
                        33 -> sps = nal
                        34 -> pps = nal
                    }
                } else {
                    when (type) {
                        7 -> sps = nal
                        8 -> pps = nal
                    }
                }
            }

            /**
             * Retire les paramètres (VPS/SPS/PPS) de l'unité d'accès et, sur une image
             * clé, les remplace par ceux mémorisés.
             */
            @Throws(IOException::class)
            private fun fixParams(au: ByteArray, types: IntArray): ByteArray {
                val param = { type: Int -> if (h265) type in 32..34 else type == 7 || type == 8 }
                // The input array is returned as-is when there is nothing to strip or add.
                if (types.none { param(it) } && !isKey(types)) return au
                val rest = splitNals(au).filter { it.isNotEmpty() && !param(nalType(it)) }
                // Non-key units lose their in-band parameters. Key units get the stored ones in
                // VPS, SPS, PPS order, and any still null are left out.
                val params = if (!isKey(types)) emptyList()
                else if (h265) listOfNotNull(vps, sps, pps)
                else listOfNotNull(sps, pps)
                return annexB(*(params + rest).toTypedArray())
            }

            private fun isKey(types: IntArray): Boolean =
                if (h265) types.any { it in 16..21 } else types.any { it == 5 }
        }
    }

    companion object {
        @Volatile private var lastReleasingAt = 0L
        var testReleaseHook: (() -> Unit)? = null
        private val CODEC_OPEN = Semaphore(1, true)
        private val SOFT_ACTIVE = AtomicInteger(0)
        private val SOFT_FULL = AtomicInteger(0)
        private val HW_BIG = AtomicInteger(0)
        private val HW_RELEASING = AtomicInteger(0)
        private val HW_LOCK = Any()
        private val PARK_LOG: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    }
}
