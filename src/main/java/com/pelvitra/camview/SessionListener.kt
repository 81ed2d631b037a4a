package com.pelvitra.camview

import android.os.SystemClock
import com.pelvitra.camview.rtsp.AudioInfo
import com.pelvitra.camview.rtsp.RtspClient
import com.pelvitra.camview.rtsp.RtspListener
import com.pelvitra.camview.rtsp.VideoTrack
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Écouteur de session RTSP d'un [CamPlayer.Worker] : audio, décodeur vidéo, retard et horloge. */
internal class SessionListener(
    private val worker: CamPlayer.Worker,
    private val gotAudio: Ref.BooleanRef,
    private val player: CamPlayer,
    private val decoder: Ref.ObjectRef<CamPlayer.Worker.Decoder>,
    private val client: RtspClient,
    private val firstTs: Ref.LongRef,
    private val clockLastTs: Ref.LongRef,
    private val clockAcc: Ref.LongRef,
    private val lastClock: Ref.LongRef,
) : RtspListener {
        override fun onAudioTrack(info: AudioInfo) {
            if (worker.abandoned) return
            gotAudio.element = true
            // If AudioOut construction throws, audioOut stays null and the posted callback reports
            // audio as unavailable.
            player.audioOut = try { AudioOut(info).apply { muted = player.muted } } catch (_: Exception) { null }
            // 48000 Hz gives "48.0 kHz", trimmed to "48 kHz"; 44100 Hz stays "44.1 kHz".
            val desc = "${info.codec} ${info.sampleRate / 1000.0} kHz".replace(".0 kHz", " kHz")
            player.main.post { if (!player.released) player.onAudioAvailable?.invoke(player.audioOut != null, desc) }
        }
        override fun onAudio(data: ByteArray, off: Int, len: Int, rtpTimestamp: Long) {
            player.audioOut?.push(data, off, len)
        }
        override fun onPlayRange(asked: String, answered: String?) {
            player.main.post { player.onPlayRange?.invoke(asked, answered) }
        }
        override fun onStage(stage: String) {
            if (worker.abandoned) return
            player.setStage(stage)
            // Attente des premières images sans piste audio annoncée : audio indisponible
            if (player.withAudio && !gotAudio.element && stage.startsWith("attente des premières")) {
                player.main.post { if (!player.released) player.onAudioAvailable?.invoke(false, "") }
            }
        }
        override fun onTrack(track: VideoTrack) {
            decoder.element = worker.Decoder(track)
            // The host is counted once per worker, however many tracks are announced.
            if (!worker.hostCounted) { worker.hostCounted = true; CamPlayer.hostLive(worker.hostKey(), 1) }
        }
        /** Réactions au retard :
         *  (1) coupure d'arrivée ou retard simultané sur plusieurs cams → recalage
         *      sur le direct, décodeurs inchangés ;
         *  (2) décodeur matériel saturé → décodage logiciel si possible ;
         *  (3) décodeur logiciel trop lent (ou pas de logiciel) → images clés seulement. */
        /** Retard relatif : on compare le temps MÉDIA reçu (timestamps RTP, 90 kHz)
         *  au temps MUR écoulé, moins le plus petit écart observé. */
        private var lagWall0 = 0L
        private var lagMedia = 0L
        private var lagLastTs = 0L
        private var lagMin = Long.MAX_VALUE
        private var lagCrossAt = 0L
        private var lagSwitched = false
        private val lagGlobalHits = ArrayList<Long>()
        private val stallHits = ArrayList<Long>()
        private var stallLog = 0L
        private var lagReported = false
        private fun lagReset() { lagWall0 = 0L; lagMedia = 0L; lagMin = Long.MAX_VALUE; lagCrossAt = 0L }
        private fun lagCheck(ts: Long) {
            val wall = SystemClock.elapsedRealtime()
            // Nouvelle tentative demandée : on repart d'une mesure vierge.
            if (player.lagRetry) { player.lagRetry = false; lagSwitched = false; lagReset() }
            // Lag is ignored for the first 3 s after the first frame, and the measurement restarts
            // from scratch until then.
            if (player.firstFrameAt == 0L || wall - player.firstFrameAt < 3000) { lagReset(); return }
            if (lagWall0 == 0L) {
                lagWall0 = wall; lagLastTs = ts; return
            }
            // RTP timestamps are 32-bit, and the mask keeps the step positive across a wrap. For
            // example, 0xFFFFFF00 followed by 0x100 gives 512.
            val dts = (ts - lagLastTs) and 0xFFFFFFFFL
            lagLastTs = ts
            // 900000 ticks is 10 s at 90 kHz. Larger steps are not added, including backward
            // steps, which mask to huge values.
            if (dts < 900000) lagMedia += dts        // > 10 s : on ne cumule pas
            // Écart mur − média, ramené au plus petit écart vu depuis la remise à zéro.
            val raw = (wall - lagWall0) - lagMedia / 90
            if (raw < lagMin) lagMin = raw
            // Example: 5000 ms of wall time and 4000 ms of media give raw 1000. With a smallest
            // gap of 200, the lag is 800 ms.
            val lagMs = raw - lagMin +
                (CamPlayer.testExtraLag?.invoke(player.label) ?: 0L)   // bouchon de test — null en usage normal
            Mesure.lag(player.label, lagMs)
            // Coupure commune signalée il y a moins de 5 s : on se contente de recaler.
            if (lagGlobalHits.isNotEmpty() && wall - lagGlobalHits.last() < 5000) {
                if (lagMs > 3000) lagReset()   // même coupure encore en cours : recale de nouveau
                return
            }
            // Interruption récente des arrivées : recalage sur le direct, décodeur
            // inchangé. Limite 3/min.
            if (!lagSwitched && lagMs > 3000 && player.arrStallAt != 0L && wall - player.arrStallAt < 8000) {
                // This is a sliding 60 s window. After 3 stall resyncs in a minute, the decoder
                // remedies below apply instead.
                while (stallHits.isNotEmpty() && wall - stallHits.first() > 60000) stallHits.removeAt(0)
                if (stallHits.size < 3) {
                    stallHits.add(wall)
                    if (wall - stallLog > 60000) {
                        stallLog = wall
                        Diag.log(player.who() + " — flux interrompu ${"%.1f".format(Locale.FRANCE, player.arrStallMs / 1000.0)} s " +
                            "(réseau ou caméra), ${lagMs / 1000} s de retard : recalage sur le direct, décodeur inchangé")
                    }
                    player.arrStallAt = 0L; lagReset()
                    return
                }
            }
            if (!lagSwitched && lagMs > 3000) {
                if (lagCrossAt == 0L) {
                    lagCrossAt = wall
                    CamPlayer.LAG_CROSS.add(wall)
                }
                // Franchissements partagés entre lecteurs : ceux de plus de 6 s sont oubliés.
                while (CamPlayer.LAG_CROSS.peekFirst()?.let { wall - it > 6000 } == true) CamPlayer.LAG_CROSS.pollFirst()
                // The count includes this player's own crossing, so 3 means two other cams crossed
                // within 3 s of it.
                val crossed = CamPlayer.LAG_CROSS.count { kotlin.math.abs(it - lagCrossAt) <= 3000 }
                while (lagGlobalHits.isNotEmpty() && wall - lagGlobalHits.first() > 60000) lagGlobalHits.removeAt(0)
                // Common resyncs are also capped at 3 per minute for this listener.
                if (crossed >= 3 && lagGlobalHits.size < 3) {
                    lagGlobalHits.add(wall)
                    if (wall - CamPlayer.lagGlobalLog > 10000) {
                        CamPlayer.lagGlobalLog = wall
                        Diag.log("Retard simultané sur $crossed caméras (${lagMs / 1000} s) : coupure commune " +
                            "(réseau, TV, box occupée) — décodeurs inchangés, recalage")
                    }
                    lagReset()
                    return
                }
                if (wall - lagCrossAt < 1500) return   // attends confirmation avant de punir le décodeur
            } else if (lagMs < 1500) {
                lagCrossAt = 0L
            }
            // The restart is posted to the main thread. lagSwitched blocks every other remedy
            // until lagRetry clears it.
            if (!lagSwitched && !worker.codecIsSoft && !player.softDecoder && lagMs > 4000 && CamPlayer.softPossible()) {
                lagSwitched = true
                Diag.log(player.who() + " — décodeur matériel saturé (${lagMs / 1000} s de retard) : bascule en décodage logiciel")
                player.main.post { if (!player.released) { player.softDecoder = true; player.softTransient = true
                player.softWhy = "retard du décodeur matériel"; player.restart() } }
                return
            }
            // Key-only mode is used only when keyframes arrive at most every 2.5 s.
            if (!lagSwitched && !player.keyOnly && worker.codecIsSoft && lagMs > 3000 && player.gopMs <= 2500) {
                lagSwitched = true
                player.keyOnly = true
                player.markLagKeyOnly()
                Diag.log(player.who() + " — décodeur logiciel trop lent (${lagMs / 1000} s de retard) : images clés seulement")
                return
            }
            if (!lagSwitched && !player.keyOnly && !worker.codecIsSoft
                && lagMs > 4000 && !CamPlayer.softPossible() && player.gopMs <= 2500) {
                lagSwitched = true
                player.keyOnly = true
                player.markLagKeyOnly()
                Diag.log(player.who() + " — décodeur matériel saturé (${lagMs / 1000} s de retard), " +
                    "pas de décodage logiciel : images clés seulement")
                return
            }
            // This is reported once per listener, because lagReported is never cleared.
            if (!lagReported && lagMs > 6000) {
                lagReported = true
                // Retard accumulé sans autre remède : décodeur logiciel trop lent ou réseau trop lent.
                Diag.log(player.who() + " — " + (if (worker.codecIsSoft)
                    "décodeur logiciel trop lent pour ce flux (" + (if (worker.codecH265) "H.265" else "H.264") +
                    " en logiciel)"
                else "réseau trop lent pour ce flux") + " : " + (lagMs / 1000) + " s de retard accumulé")
                player.main.post { if (!player.released) player.onSlowNetwork?.invoke((lagMs / 1000).toInt()) }
            }
        }
        override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {
            // Worker arrêté : on coupe la session.
            if (worker.stopped) { client.close(); return }
            // Trou d'arrivée de plus de 1,5 s : noté pour lagCheck.
            val nowA = SystemClock.elapsedRealtime()
            if (player.arrLast != 0L && nowA - player.arrLast > 1500) {
                player.arrStallAt = nowA; player.arrGapAt = nowA
                player.arrStallMs = nowA - player.arrLast
            }
            player.arrLast = nowA
            lagCheck(rtpTimestamp)
            val testAu = CamPlayer.testAu
            if (testAu == null) decoder.element?.feed(au, nalTypes, rtpTimestamp)
            else {
                // Bouchon de test, null en usage normal. La transformation peut changer
                // les NAL du flux : leurs types sont alors recalculés.
                val out = testAu(au, nalTypes)
                val dec = decoder.element
                if (dec != null) {
                    // The same array coming back means the NALs are unchanged, so the original
                    // types are reused.
                    if (out === au) dec.feed(out, nalTypes, rtpTimestamp)
                    else dec.feed(out, CamPlayer.splitNals(out).filter { it.isNotEmpty() }.map { it[0].toInt() and 31 }.toIntArray(), rtpTimestamp)
                }
            }
            // Horloge du timecode (90 kHz RTP) : début mémorisé, avance cumulée
            // par différences bornées ; les sauts sont signalés à part (voir onClockJump).
            if (player.onClock != null) {
                if (firstTs.element < 0) firstTs.element = rtpTimestamp
                val lastTs = clockLastTs.element
                if (lastTs >= 0) {
                    // This is a signed 32-bit difference: d = 0xFFFFFFF6 gives dd = -10, a small
                    // backward step.
                    val d = (rtpTimestamp - lastTs) and 0xFFFFFFFFL
                    val dd = if (d >= 0x80000000L) d - 0x100000000L else d
                    // 450000 ticks is 5 s at 90 kHz.
                    if (dd > 450_000L || dd < -450_000L) {
                        // Discontinuité : signalée, et cumulée seulement vers l'avant.
                        val oldSec = clockAcc.element / 90_000L
                        if (dd > 0) clockAcc.element += dd
                        // The jump is passed in ms (dd / 90), along with the second shown just
                        // before it.
                        player.main.post { if (!player.released) player.onClockJump?.invoke(dd / 90, oldSec) }
                    } else clockAcc.element = (clockAcc.element + dd).coerceAtLeast(0L)
                }
                clockLastTs.element = rtpTimestamp
                val sec = clockAcc.element / 90_000L
                // The callback is posted only when the whole second changes, not on every frame.
                if (sec != lastClock.element) {
                    lastClock.element = sec
                    player.main.post { if (!player.released) player.onClock?.invoke(sec) }
                }
            }
        }
}
