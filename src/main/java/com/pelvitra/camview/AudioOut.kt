/*
 * Plays the audio of an RTSP stream. Callers push encoded frames into a bounded queue, and a
 * daemon thread started at construction drains that queue. For AAC it decodes through a
 * MediaCodec; for G.711 it maps each byte through a 256-entry table. Either way it writes 16-bit
 * PCM into a streaming AudioTrack. The volatile running and muted flags are shared between
 * threads, and after release the loop frees its decoder and track in finally blocks.
 */
package com.pelvitra.camview

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import com.pelvitra.camview.rtsp.AudioCodec
import com.pelvitra.camview.rtsp.AudioInfo
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Lecteur audio d'un flux RTSP. Chaque codec a ses contraintes :
 *  - AAC : décodé par un MediaCodec (sortie PCM 16 bits)
 *    injecté dans un [AudioTrack] en mode streaming.
 *  - PCMA/PCMU (G.711 loi A / loi µ) : 8 bits, décodé en table (256 entrées),
 *    rejoué dans un AudioTrack au taux d'échantillonnage du flux.
 * Les trames reçues sont empilées dans une file consommée par un thread dédié.
 */
class AudioOut(private val info: AudioInfo) {
    /**
     * Holds at most 64 frames, which bounds memory and latency; push drops the oldest frame when
     * this is full.
     */
    private val queue = ArrayBlockingQueue<ByteArray>(64)
    @Volatile private var running = true
    @Volatile var muted = false
    /**
     * Declared after the queue and flags, so they are already initialised when the thread starts
     * reading them.
     */
    private val thread = Thread({ loop() }, "CamAudio").apply { isDaemon = true; start() }

    /** Ne bloque jamais : si la file est pleine, la trame la plus ancienne est jetée. */
    fun push(data: ByteArray, off: Int, len: Int) {
        if (!running || muted) return
        // The copy keeps the queued frame independent of later writes to the caller's array.
        val copy = data.copyOfRange(off, off + len)
        if (!queue.offer(copy)) { queue.poll(); queue.offer(copy) }
    }

    /**
     * The interrupt wakes a blocked poll; because running is already false, loop does not log the
     * resulting exception.
     */
    fun release() { running = false; thread.interrupt() }

    private fun loop() {
        try {
            // Any codec other than AAC takes the G.711 path.
            if (info.codec == AudioCodec.AAC) aacLoop() else g711Loop()
        } catch (e: Throwable) {
            if (running) Diag.log("Audio ${info.codec} : arrêt (${e.javaClass.simpleName}: ${e.message})")
        }
    }

    private fun newTrack(rate: Int, ch: Int): AudioTrack {
        val chanCfg = if (ch >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // The buffer is the larger of twice the minimum and rate/2 bytes, so 8000 Hz gives at
        // least 4000 bytes.
        val min = AudioTrack.getMinBufferSize(rate, chanCfg, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack(AudioManager.STREAM_MUSIC, rate, chanCfg,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min * 2, rate / 2), AudioTrack.MODE_STREAM).apply { play() }
    }

    // --- G.711 ---
    private fun g711Loop() {
        val track = newTrack(info.sampleRate, info.channels)
        val table = if (info.codec == AudioCodec.PCMA) ALAW else ULAW
        try {
            while (running) {
                // The 500 ms timeout lets the loop recheck running even when no frames arrive.
                val frame = queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                val pcm = ShortArray(frame.size)
                // Masking maps each signed byte to an index from 0 to 255; one byte gives one
                // sample.
                for (i in frame.indices) pcm[i] = table[frame[i].toInt() and 0xFF]
                track.write(pcm, 0, pcm.size)
            }
        } finally { try { track.stop() } catch (_: Exception) {}; track.release() }
    }

    // --- AAC ---
    private fun aacLoop() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, info.sampleRate, info.channels)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(info.config))
        format.setInteger(MediaFormat.KEY_IS_ADTS, 0)        // trames "brutes" (sans en-tête ADTS)
        val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        var track: AudioTrack? = null
        dec.configure(format, null, null, 0)
        dec.start()
        val bi = MediaCodec.BufferInfo()
        var ptsUs = 0L
        try {
            while (running) {
                queue.poll(500, TimeUnit.MILLISECONDS)?.let { au ->
                    val ii = dec.dequeueInputBuffer(20_000)
                    if (ii >= 0) {
                        val ib = dec.getInputBuffer(ii)!!
                        ib.clear()
                        // An access unit larger than the input buffer is truncated to its
                        // capacity.
                        ib.put(au, 0, minOf(au.size, ib.capacity()))
                        dec.queueInputBuffer(ii, 0, minOf(au.size, ib.capacity()), ptsUs, 0)
                        // Each AAC frame holds 1024 samples, so at 48000 Hz the timestamp advances
                        // by 21333 µs.
                        ptsUs += 1_024_000_000L / info.sampleRate
                    }
                }
                // Drains every ready output buffer without waiting, and stops at the first other
                // negative code.
                while (true) {
                    val oi = dec.dequeueOutputBuffer(bi, 0)
                    // Rebuilds the track with the decoder's reported sample rate and channel
                    // count, which replace the values from info.
                    if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = dec.outputFormat
                        track?.release()
                        track = newTrack(f.getInteger(MediaFormat.KEY_SAMPLE_RATE), f.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                    } else if (oi >= 0) {
                        val out = dec.getOutputBuffer(oi)
                        if (out != null && bi.size > 0) {
                            // Used when decoded data arrives before any format-change notice.
                            if (track == null) track = newTrack(info.sampleRate, info.channels)
                            val pcm = ByteArray(bi.size)
                            // Copies exactly bi.size bytes starting at bi.offset.
                            out.position(bi.offset); out.get(pcm)
                            track.write(pcm, 0, pcm.size)
                        }
                        // Returns the buffer even when it is empty, so the decoder can reuse it.
                        dec.releaseOutputBuffer(oi, false)
                    } else break
                }
            }
        } finally {
            try { dec.stop() } catch (_: Exception) {}
            dec.release()
            track?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        }
    }

    companion object {
        // Tables µ-law et A-law (256 entrées chacune), construites une fois.
        val ULAW = ShortArray(256) { ulaw(it).toShort() }
        val ALAW = ShortArray(256) { alaw(it).toShort() }

        private fun ulaw(ucode: Int): Int {
            val u = ucode.inv() and 0xFF
            // Bits 0–3 of the complemented code give the mantissa and bits 4–6 the exponent; for
            // example, code 0x00 gives 252 shl 7 = 32256, and with the sign bit set it gives
            // -32124.
            val t = (((u and 0x0F) shl 3) + 0x84) shl ((u and 0x70) shr 4)
            return if (u and 0x80 != 0) 0x84 - t else t - 0x84
        }
        private fun alaw(acode: Int): Int {
            // Segment 0 adds a half step of 8, and higher segments add 0x108 and then shift; for
            // example, code 0xD5 gives 8.
            val a = acode xor 0x55
            var t = (a and 0x0F) shl 4
            when ((a and 0x70) shr 4) {
                0 -> t += 8
                1 -> t += 0x108
                else -> { t += 0x108; t = t shl (((a and 0x70) shr 4) - 1) }
            }
            return if (a and 0x80 != 0) t else -t
        }
    }
}
