package com.pelvitra.camview

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.pelvitra.camview.rtsp.Sps
import com.pelvitra.camview.rtsp.VideoTrack
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Player bound to one VideoTextureView. Worker threads open the decoders, and a hardware
 * MediaCodec can be parked so that a later player can take it over.
 */
class CamPlayer(internal val view: VideoTextureView) : PlayerGuard.Releasable, VideoTextureView.SurfaceListener {
    @Volatile private var keyOnly = false
    @Volatile private var quickRetry = false
    @Volatile private var softDecoder = false
    @Volatile private var softTransient = false
    @Volatile private var texSoft = false   // case logicielle passée en Texture
    private var worker: Worker? = null
    @Volatile private var parked: Parked? = null
    private var released = false
    private var surface: Surface? = null

    @Volatile private var codecBig = false

    private class DecoderException(msg: String, val unsupported: Boolean = false, val encrypted: Boolean = false, val softOpen: Boolean = false) : Exception(msg)

    @Volatile private var reuseLogged = 0L
    @Volatile internal var stage: String? = null
    /**
     * A hardware decoder kept after its player stopped. It holds the format and exact Surface it
     * was configured for, plus the time it was parked.
     */
    private class Parked(
        val mc: MediaCodec,
        val mime: String,
        val w: Int,
        val h: Int,
        val big: Boolean,
        val surface: Surface,
        val at: Long,
    )
    private val parkLock = Any()
    /**
     * Releases the parked decoder if nobody takes it in time. Reuse removes this callback so the
     * taken codec is not released under the new owner.
     */
    private val parkTimeout = Runnable { releaseParked("délai écoulé") }
    internal val main = Handler(Looper.getMainLooper())
    @Volatile var softWhy: String = ""   // raison du passage au logiciel
    lateinit var label: String

    inner class Worker(private val surface: Surface) : Thread() {
        @Volatile var stopped = false
        @Volatile var marginReady = false   // livraison débloquée une fois la marge de tampon appliquée
        private var codec: MediaCodec? = null
        private var codecIsSoft = false
        @Volatile private var codecH265 = false
        private var codecSoftFull = false
        @Volatile private var codecGood = false
        private var codecHw = false
        @Volatile private var parkW = 0
        @Volatile private var parkH = 0

        inner class Decoder internal constructor(private val track: VideoTrack, val h265: Boolean) {
            private var width = 0
            private var height = 0
            private var sps: ByteArray? = null
            private var pps: ByteArray? = null
            private var vps: ByteArray? = null
            private var paramOverride = false
            private var spsLogged = false
            private var sizeChecked = false
            private var garbledSps: ByteArray? = null
            private var encryptedSuspect = false

            @Throws(DecoderException::class, IOException::class, InterruptedException::class)
            private fun configure() {
                val mime = if (h265) "video/hevc" else "video/avc"
                codecH265 = h265
                var dims = Sps.size(track.codec, sps!!)
                if (!configureOk(dims)) {
                    // SPS du flux illisible : taille prise dans le SPS du SDP, sinon 1920×1080 par défaut
                    val sdpSps = track.sdpParams.firstOrNull { it.isNotEmpty() && (nalType(it) == if (h265) 33 else 7) }
                    val sdpDims = if (sdpSps != null) Sps.size(track.codec, sdpSps) else null
                    if (configureOk(sdpDims)) {
                        // The stream is only suspected to be encrypted when the SDP copy parses
                        // but the stream copy is garbled.
                        if (Sps.garbled(track.codec, sps!!)) {
                            // SPS du SDP lisible mais celui du flux brouillé : flux peut-être chiffré
                            encryptedSuspect = true
                            garbledSps = sps
                        }
                    }
                    if (!spsLogged) {
                        spsLogged = true
                        Diag.log("${who()} — SPS du flux illisible (${dims?.let { "${it.first}×${it.second}" } ?: "?"}, ${sps!!.take(24).joinToString("") { "%02X".format(it) }}) → ${if (configureOk(sdpDims)) "taille du SDP ${sdpDims!!.first}×${sdpDims.second}" else "1920×1080 par défaut"}")
                    }
                    if (configureOk(sdpDims)) {
                        dims = sdpDims
                        sps = sdpSps
                        paramOverride = true
                        // If the SDP carries no PPS, the stream PPS is kept alongside the SDP SPS.
                        pps = track.sdpParams.firstOrNull { it.isNotEmpty() && (nalType(it) == if (h265) 34 else 8) } ?: pps
                    } else dims = Pair(1920, 1080)
                }
                width = dims!!.first
                height = dims.second
                // décodeur matériel déjà resté muet sur cette caméra : logiciel d'emblée
                if (!softDecoder && SOFT_ENABLED && label.isNotEmpty() && MUTE_HW.contains(muteKey())) {
                    softDecoder = true
                    softWhy = "décodeur matériel resté muet plus tôt sur cette caméra"
                }
                if (isBig() && onTooBig != null && softDecoder) tooBig("décodeur matériel indisponible")
                sizeChecked = findSupport(mime, width, height)
                if (!sizeChecked) Diag.log("${who()} — la box annonce ne pas supporter ${codecName()} ${width}×$height, essai quand même")
                val fmt = MediaFormat.createVideoFormat(mime, width, height)
                if (h265) {
                    // HEVC : VPS + SPS + PPS ensemble dans csd-0
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(vps!!, sps!!, pps!!)))
                } else {
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(sps!!)))
                    fmt.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(pps!!)))
                }
                // borne de taille d'entrée proportionnelle au cadre
                fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, (width * height * 3 / 4).coerceIn(1048576, 4194304))
                if (Build.VERSION.SDK_INT >= 23) {
                    // vignettes : priorité « au mieux », cadencées à la fréquence annoncée ; plein écran : temps réel
                    fmt.setInteger(MediaFormat.KEY_PRIORITY, if (tile) 1 else 0)
                    if (tile && expectedFps > 0) fmt.setFloat(MediaFormat.KEY_OPERATING_RATE, expectedFps.toFloat().coerceIn(1f, 60f))
                    if (!prioLogged) {
                        prioLogged = true
                        Diag.log("Priorités de décodeurs : vignettes « au mieux » (cadence annoncée), plein écran « temps réel »")
                    }
                }
                if (stalled()) throw DecoderException("Le décodeur vidéo de la box ne répond plus — redémarrez la box", false, false, false)
                // décodeur matériel gardé par un lecteur précédent : repris tel quel si format et surface concordent
                val kept: Parked? = synchronized(parkLock) { parked }
                // The Surface must be the very same object (===) and still valid. A codec
                // configured for another surface cannot be reused.
                val reuse = kept != null && kept.mime == mime
                        && kept.w == width && kept.h == height
                        && kept.surface === surface && surface.isValid
                        && !softDecoder && !planSoft && !forceKeyOnly
                        && !(tvOnly(mime) && !isBig())
                if (reuse && kept != null) {
                    // Check again under the lock that the same object is still parked, and clear
                    // it in the same step. This way two workers never take one codec, and a codec
                    // released meanwhile is never used.
                    val taken = synchronized(parkLock) { (parked === kept).also { if (it) parked = null } }
                    if (taken) {
                        main.removeCallbacks(parkTimeout)
                        codec = kept.mc
                        codecIsSoft = false
                        codecHw = true
                        codecGood = true
                        if (kept.big) codecBig = true
                        parkW = width
                        parkH = height
                        // A reused hardware codec needs no buffer margin, so delivery is unblocked
                        // at once.
                        marginReady = true
                        REUSES.incrementAndGet()
                        setVideoSize(width, height)
                        val now = SystemClock.elapsedRealtime()
                        if (now - reuseLogged > 30_000) {
                            reuseLogged = now
                            Diag.log("${who()} — décodeur matériel gardé et repris : ${codecName()} ${width}×$height (aucune ouverture sur le pilote)")
                        }
                        // Returns before the CODEC_OPEN permit and before configure. The codec is
                        // already started.
                        return
                    }
                } else if (kept != null) {
                    // décodeur gardé mais inapte : libéré
                    val why = if (kept.mime != mime || kept.w != width || kept.h != height)
                        "autre format" else "autre surface ou décodage logiciel"
                    // A parked codec that does not fit is released now rather than left until the
                    // timeout.
                    releaseParked(why)
                }
                parkW = width
                parkH = height
                // ouvertures de décodeurs une à une (sémaphore CODEC_OPEN), attente bornée à 12 s
                val waitStart = System.currentTimeMillis()
                val setWait = stage
                if (!testNoSerialize) stage = "file d'attente du décodeur"
                if (!softDecoder && !planSoft) preWaitHw(mime)
                // gros flux : on attend (borné) que les décodeurs précédents soient fermés
                if (isBig() && !softDecoder && !planSoft
                    && (HW_BIG.get() > 0 || HW_RELEASING.get() > 0)) {
                    val rqAt = System.currentTimeMillis()
                    stage = "fermeture du décodeur précédent"
                    // Polls every 60 ms, bounded by BIG_CLOSE_WAIT_MS. An interrupt restores the
                    // flag and leaves the wait.
                    while (!stopped && (HW_BIG.get() > 0 || HW_RELEASING.get() > 0) && System.currentTimeMillis() - rqAt < BIG_CLOSE_WAIT_MS)
                        try { sleep(60) } catch (e: InterruptedException) { currentThread().interrupt(); break }
                    // The extra 250 ms pause only happens when no big decoder is left open.
                    if (!stopped && HW_BIG.get() == 0) try { sleep(250) } catch (e: InterruptedException) { currentThread().interrupt() }
                    val waited = System.currentTimeMillis() - rqAt
                    Diag.log("${who()} — gros flux : attente de la fermeture des décodeurs précédents (${waited} ms)${if (waited > 3000) " — fermeture lente du pilote de la box" else ""}${if (HW_RELEASING.get() > 0 || HW_BIG.get() > 0) " · attente dépassée, ouverture quand même" else ""}")
                }
                // On timeout the open goes ahead without a permit. permitHeld stays false, so the
                // finally block never releases a permit that was not taken.
                var permitHeld = if (testNoSerialize) false else CODEC_OPEN.tryAcquire(12, TimeUnit.SECONDS)
                // fermetures matérielles en cours : le permis est rendu et repris jusqu'à leur fin (borné)
                if (permitHeld && !softDecoder && !planSoft && CLOSE_WAIT_MS > 0 && HW_RELEASING.get() > 0) {
                    val rqAt = SystemClock.elapsedRealtime()
                    // The permit is handed back during each 100 ms wait on HW_LOCK, so other
                    // openers are not blocked while closes finish.
                    while (permitHeld && !stopped && HW_RELEASING.get() > 0 && SystemClock.elapsedRealtime() - rqAt < CLOSE_WAIT_MS) {
                        CODEC_OPEN.release()
                        try { synchronized(HW_LOCK) { (HW_LOCK as java.lang.Object).wait(100) } }
                        catch (e: InterruptedException) { currentThread().interrupt() }
                        permitHeld = try { CODEC_OPEN.tryAcquire(12, TimeUnit.SECONDS) } catch (e: InterruptedException) { currentThread().interrupt(); false }
                        if (Thread.currentThread().isInterrupted) break
                    }
                    // A stopped or interrupted worker aborts. Otherwise one more 12 s try is made,
                    // and after that the open proceeds even without the permit.
                    if (!permitHeld) {
                        if (stopped || Thread.currentThread().isInterrupted)
                            throw InterruptedIOException("ouverture annulée (lecteur arrêté)")
                        if (!permitHeld) try { permitHeld = CODEC_OPEN.tryAcquire(12, TimeUnit.SECONDS) } catch (e: InterruptedException) { /* arrêt → sortie juste après */ }
                        if (!permitHeld && stopped)
                            throw InterruptedIOException("ouverture annulée (lecteur arrêté)")
                    }
                    val drainWaited = SystemClock.elapsedRealtime() - rqAt
                    val nowRt = SystemClock.elapsedRealtime()
                    // Logged only past 300 ms, and at most once every 10 s.
                    if (drainWaited > 300 && nowRt - closeWaitLogged > 10_000) {
                        closeWaitLogged = nowRt
                        val waited = String.format(Locale.FRANCE, "%.1f", drainWaited / 1000.0)
                        Diag.log("${who()} — ouverture retenue $waited s : l'écran précédent fermait ses décodeurs (pilote de la box)")
                    }
                }
                // Restores the stage that was shown before queuing.
                if (!testNoSerialize) stage = setWait
                if (!permitHeld && !testNoSerialize) Diag.log("${who()} — ouverture du décodeur : attente de 12 s dépassée, on force")
                val waitedMs = System.currentTimeMillis() - waitStart
                if (waitedMs > 1500) Diag.log("${who()} — ouverture du décodeur différée de ${waitedMs / 1000} s (un autre s'ouvrait)")
                var compSoft = false   // ce décodeur est-il logiciel ?
                // When true, a matching hwDec is owed on close. It must be cleared whenever the
                // slot is handed back early.
                var compHW = false     // décodeur matériel compté, rendu par hwDec
                try {
                    try {
                        val hwLimit = hardwareLimit()
                        val tvLimited = tvOnly(mime) && !isBig()
                        if (tvLimited && !softDecoder && !planSoft) softTransient = true
                        // alerte pendant la TV : le décodeur matériel reste à la chaîne
                        val trunkGuard = alertOverTv && SOFT_ENABLED && EXT_HW.get() > 0 && !isBig()
                        val willSoft = softDecoder || planSoft || forceKeyOnly || tvLimited || trunkGuard
                        if (forceKeyOnly && !keyOnly) { keyOnly = true; Diag.log("${who()} — voie sans signal : images clés seulement") }
                        val hwSlot: Boolean
                        val hwExhausted: Boolean
                        // A limit outside 1–64 takes no hardware slot, so hardware is never
                        // reported as exhausted.
                        if (hwLimit in 1..64 && !willSoft) {
                            hwSlot = acquireHw(hwLimit, mime)
                            compHW = hwSlot
                            hwExhausted = !hwSlot
                        } else {
                            hwSlot = false
                            hwExhausted = false
                        }
                        val softCodec = if (SOFT_ENABLED && (willSoft || hwExhausted)) softDecoderName(mime) else null
                        // gros flux sans décodeur matériel libre : bascule via onTooBig
                        if (hwExhausted && isBig() && onTooBig != null) tooBig("décodeurs matériels tous pris")
                        if (hwExhausted || willSoft) {
                            // No software codec, or SOFT_ACTIVE already at SOFT_MAX, leaves key
                            // frames only.
                            if (softCodec == null || SOFT_ACTIVE.get() >= SOFT_MAX) {
                                // ni matériel ni logiciel disponible : images clés seulement
                                if (!keyOnly) { keyOnly = true
                                    Diag.log("${who()} — décodeurs de la box tous pris ou bloqués ($hwLimit) et logiciels au maximum : images clés seulement") }
                            }
                        }
                        // The hardware slot is returned before the throw. stopped ends this
                        // worker, and the restart only runs if this is still the player's current
                        // worker.
                        if (softCodec != null && view.usesSurfaceView && softAlignBug()) {
                            // décodage logiciel sur SurfaceView sujette au défaut d'alignement :
                            // la case repasse en Texture et le lecteur redémarre
                            if (hwSlot) hwDec(mime)
                            texSoft = true
                            stopped = true
                            main.post { if (!released && this@CamPlayer.worker === this@Worker) restart() }
                            throw InterruptedException("case en Texture pour le décodage logiciel")
                        }
                        // In key-frame mode up to 40 software decoders are allowed instead of
                        // SOFT_MAX. Only full-rate ones count in SOFT_FULL. A hardware slot taken
                        // earlier is handed back because software is used.
                        compSoft = softCodec != null && reserveSoft(if (keyOnly) 40 else SOFT_MAX)
                        if (compSoft) { if (!keyOnly) { SOFT_FULL.incrementAndGet(); codecSoftFull = true }; if (hwSlot) { hwDec(mime); compHW = false } }
                        if (compSoft) {
                            val releasing = HW_RELEASING.get()
                            val why = when {
                                hwExhausted -> " (les $hwLimit décodeurs matériels sont pris" +
                                    "${if (releasing > 0) ", dont $releasing en cours de fermeture" else ""}" +
                                    "${if (extForMime(mime) > 0) ", TV comprise pour ce codec" else ""})"
                                tvLimited && !softDecoder && !planSoft -> " (chaîne TV entrelacée : le décodeur matériel de ce codec lui est laissé)"
                                trunkGuard && !softDecoder && !planSoft -> " (alerte pendant la TV : le décodeur matériel reste à la chaîne)"
                                planSoft && !softDecoder -> " (plan d'affichage : le matériel va aux flux plus lourds)"
                                softTransient -> " (décodeur matériel rendu ; nouvel essai plus tard)"
                                else -> " (logiciel gardé : ${softWhy.ifEmpty { "raison non notée" }}${if (forceKeyOnly) ", voie sans signal" else ""})"
                            }
                            Diag.log("${who()} — décodeur logiciel : $softCodec$why${if (keyOnly) " · images clés seulement" else ""}")
                            if (hwExhausted && !softDecoder) softTransient = true
                            codec = try {
                                MediaCodec.createByCodecName(softCodec!!)
                            } catch (e: Exception) {
                                // Undoes the reservation made by reserveSoft so the software count
                                // does not leak when creation fails.
                                SOFT_ACTIVE.decrementAndGet()
                                throw e
                            }
                        } else {
                            codec = MediaCodec.createDecoderByType(mime)
                        }
                    } catch (e: IOException) {
                        // IOException from codec creation means the box has no decoder of this
                        // type, so it is flagged as unsupported.
                        throw DecoderException(if (h265) "Cette box ne décode pas le H.265 — passez la caméra en H.264" else "Décodeur H.264 indisponible", unsupported = true)
                    } catch (e: IllegalArgumentException) {
                        throw DecoderException("Décodeur indisponible", unsupported = true)
                    }
                    codecIsSoft = compSoft
                    // paramètres du fabricant : journalisés une fois par décodeur
                    if (Build.VERSION.SDK_INT >= 31) try {
                        val cn = codec!!.name
                        if (VENDOR_LOGGED.add(cn)) {
                            val vp = codec!!.supportedVendorParameters
                            Diag.log("Décodeur $cn — paramètres du fabricant (${vp.size}) : ${if (vp.isEmpty()) "aucun" else vp.take(60).joinToString(", ")}")
                        }
                    } catch (t: Throwable) { /* purement informatif */ }
                    // marge d'alignement : largeur arrondie au multiple de 128 pour les décodeurs logiciels concernés
                    val divisor: Float = if (compSoft && width % 128 != 0 && softAlignBug()
                            && !NO_MARGIN.contains(nameOf(codec!!))
                    ) ((width + 127) / 128 * 128).toFloat() / width else 1f
                    // Software frames are held back until the main thread applies the margin.
                    // Hardware delivers at once.
                    marginReady = !compSoft
                    main.post {
                        // A stale or stopped worker is unblocked anyway so it never waits for a
                        // margin it will not get.
                        if (released || stopped || view.lastWorker !== this@Worker) { marginReady = true; return@post }
                        if (view.usesSurfaceView && divisor > 1f) {
                            // SurfaceView : livraison débloquée après la mise en page, au plus tard 400 ms après
                            view.setAfterLayout { marginReady = true }
                            // Fallback in case the layout callback never arrives.
                            main.postDelayed({ marginReady = true }, 400)
                        }
                        view.setBufferMargin(divisor, 1f)
                        if (!view.usesSurfaceView || divisor <= 1f) marginReady = true
                    }
                    // Hardware opened without a slot from acquireHw is counted here, so hwDec on
                    // close stays balanced.
                    if (!compSoft && !compHW) { hwInc(mime); compHW = true }
                    codecHw = compHW
                    ResourceMonitor.decoders.incrementAndGet()
                    try {
                        if (!compSoft) testOpenHook?.invoke()
                        if (!compSoft && isBig()) testOpenHookBig?.invoke()
                        val name = nameOf(codec!!)
                        val bare = BARE_FMT.contains(name)
                        // Low latency is requested only for hardware on API 30 and later, and
                        // never on codecs known to reject optional keys.
                        if (!bare && !compSoft && Build.VERSION.SDK_INT >= 30) fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                        val openFmt = if (bare) bareFormat(fmt, mime) else fmt
                        try {
                            testConfigureHook?.invoke(name, openFmt)
                            codec!!.configure(openFmt, surface, null, 0)
                            codec!!.start()
                        } catch (e: Exception) {
                            // A format that is already bare, or a stopped worker, gets no second
                            // attempt.
                            if (bare || stopped) throw e
                            // nouvel essai sans réglages facultatifs
                            if (OPEN_ERR_LOGGED.add("1|$name|${e.javaClass.simpleName}"))
                                Diag.log("${who()} — ouverture refusée par $name : ${openError(e)} — nouvel essai sans réglages facultatifs")
                            val simple = bareFormat(fmt, mime)
                            // MediaCodec has to be reset before it can be configured again after a
                            // failed configure or start. Errors here are ignored.
                            try { codec!!.reset() } catch (t: Throwable) { }
                            testConfigureHook?.invoke(name, simple)
                            codec!!.configure(simple, surface, null, 0)
                            codec!!.start()
                            // Recorded so later opens of this codec go straight to the bare
                            // format.
                            if (BARE_FMT.add(name)) Diag.log("Décodeur $name : n'accepte pas les réglages facultatifs — ouvert sans eux (retenu jusqu'à la fermeture de l'appli)")
                        }
                    } catch (e: Exception) {
                        val nameItem = nameOf(codec!!)
                        val openOnce = OPEN_ERR_LOGGED.add("2|$nameItem|${e.javaClass.simpleName}")
                        if (openOnce) Diag.log("${who()} — ouverture refusée par $nameItem : ${openError(e)}")
                        // refus matériel : limite de décodeurs ajustée pour la session, puis bascule en logiciel
                        if (!compSoft && sizeChecked) {
                            // This codec's own hardware count is excluded from the live total.
                            val live = HW_ACTIVE.get() - (if (compHW) 1 else 0)
                            // The session limit is only lowered, never below 2. It is not adjusted
                            // while big or external hardware decoders could explain the refusal.
                            if (!isBig() && live in 2 until observedHw && HW_BIG.get() == 0 && EXT_HW.get() == 0) {
                                observedHw = live
                                Diag.log("La box refuse plus de $live décodeurs matériels (annoncés : ${hardwareAnnounced()}) : limite ajustée pour cette session")
                            }
                            if (isBig() && onTooBig != null) tooBig("décodeur matériel refusé")
                            // quickRetry is set together with the switch to software, and
                            // softTransient is cleared.
                            if (SOFT_ENABLED && !softDecoder) { softDecoder = true; softTransient = false; quickRetry = true; softWhy = "décodeur matériel refusé par la box"
                                Diag.log("${who()} — décodeur matériel refusé : bascule en décodage logiciel") }
                        }
                        throw DecoderException(when {
                            !sizeChecked -> "Cette box ne décode pas le ${codecName()} ${width}×$height — utilisez le flux secondaire"
                            compSoft -> "Le décodeur logiciel de la box ne s'ouvre pas (${width}×$height)"
                            else -> "Décodeur saturé (${width}×$height) — utilisez le flux secondaire ou moins de caméras"
                        }, unsupported = !sizeChecked, softOpen = compSoft && sizeChecked)
                    }
                    // 1920×1080 is 2,073,600 pixels and stays below the threshold. 2560×1440 is
                    // 3,686,400 pixels and counts as big.
                    if (!compSoft && width * height > 2_100_000) { HW_BIG.incrementAndGet(); codecBig = true }
                } finally { if (permitHeld) CODEC_OPEN.release() }
                setVideoSize(width, height)
                Diag.log("${who()} — démarré : ${codecName()} ${width}×$height")
                // A software codec taken only for lack of a hardware slot gets a later hardware
                // retry, unless the display plan asked for software.
                if (compSoft && softTransient && !planSoft) scheduleHwRetry()
            }

        }
    }
}
