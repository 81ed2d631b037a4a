/*
 * Measures a live H.264/H.265 RTSP stream for a bounded time and reduces it to a one-line summary.
 * probe runs an RtspClient whose listener fills local counters: size from an SPS, access-unit and
 * byte counts, first and last RTP timestamps, and keyframe timestamps. The listener closes the
 * client once the time budget runs out, which ends run. Rates are then derived assuming a 90 kHz
 * RTP clock. An SPS that Sps.garbled flags turns the outcome into a failure carrying ENCRYPTED.
 */
package com.pelvitra.camview.profile

import com.pelvitra.camview.Camera
import com.pelvitra.camview.rtsp.Codec
import com.pelvitra.camview.rtsp.RtspClient
import com.pelvitra.camview.rtsp.RtspListener
import com.pelvitra.camview.rtsp.Sps
import com.pelvitra.camview.rtsp.VideoTrack
import java.util.Locale

/**
 * Probes a stream briefly (raw H.264/H.265 analysis): resolution (from the SPS, taken from the
 * SDP parameters or, failing that, from the first in-band SPS), frame rate, keyframe (GOP)
 * interval, and bit rate.
 */
object StreamProbe {

    class Result(
        val ok: Boolean,
        val error: String,
        val codec: String,   // "H.264" / "H.265"
        val w: Int, val h: Int,
        val fps: Double,
        val gopMs: Long,      // average keyframe interval, ms (0 = no I frame seen in time)
        val mbps: Double,
    ) {
        /** Keyframe intervals above 2.5 s indicate Smart Codec. */
        val smart get() = gopMs > 2500
        /** Indicative decode load (pixels × fps, 25 fps when unknown). */
        val load get() = w.toLong() * h * if (fps > 0) fps.toLong() else 25L
        /**
         * Formats with French decimals, e.g. H.264, 1920×1080, 25 fps, 4.0 Mb/s, gopMs 2000 gives
         * "H.264 1920×1080 · 25 i/s · 4,0 Mb/s · image clé 2,0 s".
         */
        fun line(): String = if (!ok) error else buildString {
            append("%s %d×%d · %.0f i/s · %.1f Mb/s".format(Locale.FRANCE, codec, w, h, fps, mbps))
            append(" · image clé %s".format(Locale.FRANCE, if (gopMs > 0) "%.1f s".format(Locale.FRANCE, gopMs / 1000.0) else "?"))
            if (smart) append(" · Smart Codec")
        }
    }

    /**
     * H.265 keeps the NAL type in bits 1–6 of the first header byte (33 = SPS), while H.264 keeps
     * it in the low 5 bits (7 = SPS); n must be non-empty.
     */
    private fun isSps(c: Codec, n: ByteArray): Boolean =
        if (c == Codec.H265) ((n[0].toInt() shr 1) and 0x3F) == 33 else (n[0].toInt() and 0x1F) == 7

    /** Annex-B NAL units (3-byte start codes), trailing zero bytes trimmed. */
    private fun nals(au: ByteArray): List<ByteArray> {
        val starts = mutableListOf<Int>()
        var i = 0
        // A 4-byte start code matches at its last three bytes, so its leading zero becomes a
        // trailing zero of the previous unit and is trimmed below.
        while (i + 2 < au.size) {
            if (au[i] == 0.toByte() && au[i + 1] == 0.toByte() && au[i + 2] == 1.toByte()) { starts += i + 3; i += 3 } else i++
        }
        return starts.indices.map { k ->
            var end = if (k + 1 < starts.size) starts[k + 1] - 3 else au.size
            while (end > starts[k] && au[end - 1] == 0.toByte()) end--
            au.copyOfRange(starts[k], end)
        }
    }

    const val ENCRYPTED = "vidéo chiffrée par l'enregistreur (Hik-Connect) — désactivez le chiffrement vidéo dans Hik-Connect ou l'enregistreur"

    /** Test seam: if set and it returns a result, that result is used instead of the real RTSP handshake. */
    @JvmStatic
    var testHook: ((String) -> Result?)? = null

    fun probe(url: String, ms: Long = 5000): Result {
        // A non-null hook result skips networking entirely.
        testHook?.invoke(url)?.let { return it }
        val client = RtspClient(url)
        // These locals are written by the listener callbacks during client.run and read only after
        // it returns.
        var codec = ""; var w = 0; var h = 0
        var checkedInband = false
        var frames = 0; var bytes = 0L
        var firstTs = -1L; var lastTs = -1L
        val keyTs = ArrayList<Long>()
        var sps: ByteArray? = null
        var encrypted = false
        val t0 = System.currentTimeMillis()
        try {
            client.run(object : RtspListener {
                override fun onTrack(track: VideoTrack) {
                    codec = if (track.codec == Codec.H265) "H.265" else "H.264"
                    // If several SDP parameters are SPS units, the last one wins; w and h stay 0
                    // when none is found or Sps.size returns null.
                    for (p in track.sdpParams) if (p.isNotEmpty() && isSps(track.codec, p)) sps = p
                    sps?.let { Sps.size(track.codec, it)?.let { (sw, sh) -> w = sw; h = sh } }
                }

                override fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long) {
                    val h265 = codec == "H.265"
                    // In-band SPS → encryption check (once, on the first access unit carrying an SPS).
                    if (w > 0 && !checkedInband) {
                        if (if (h265) nalTypes.any { it == 33 } else nalTypes.any { it == 7 }) {
                            checkedInband = true
                            val codecEnum = if (h265) Codec.H265 else Codec.H264
                            val bad = nals(au).firstOrNull { it.isNotEmpty() && isSps(codecEnum, it) }
                                ?.let { Sps.garbled(codecEnum, it) } ?: false
                            if (bad) encrypted = true
                        }
                    }
                    // SDP without an SPS: learn the size from the first in-band SPS (4-byte start codes).
                    if (w == 0) {
                        // This scan recognises only 4-byte start codes and stops at the first SPS
                        // it can size.
                        var k = 0
                        while (k + 4 < au.size) {
                            if (au[k] != 0.toByte() || au[k + 1] != 0.toByte() || au[k + 2] != 0.toByte() || au[k + 3] != 1.toByte()) { k++; continue }
                            val nalStart = k + 4
                            k = nalStart
                            while (k + 3 < au.size && !(au[k] == 0.toByte() && au[k + 1] == 0.toByte() && au[k + 2] == 0.toByte() && au[k + 3] == 1.toByte())) k++
                            val nal = au.copyOfRange(nalStart, if (k + 3 < au.size) k else au.size)
                            val codecEnum = if (h265) Codec.H265 else Codec.H264
                            if (isSps(codecEnum, nal)) { Sps.size(codecEnum, nal)?.let { (sw, sh) -> w = sw; h = sh }; break }
                        }
                    }
                    frames++
                    bytes += au.size
                    if (firstTs < 0) firstTs = rtpTimestamp
                    lastTs = rtpTimestamp
                    // H.265 types 16–21 are IRAP pictures, and H.264 type 5 is an IDR slice.
                    val isKey = if (h265) nalTypes.any { it in 16..21 } else nalTypes.any { it == 5 }
                    if (isKey) keyTs += rtpTimestamp
                    val el = System.currentTimeMillis() - t0
                    // Closing ends the loop after ms, or earlier once three keyframes have arrived
                    // and 2.5 s have passed.
                    if (el > ms || (keyTs.size >= 3 && el > 2500)) client.close()
                }
            })
        } catch (e: Exception) {
            // With five or more frames, the exception is ignored and the partial counts are still
            // summarised.
            if (frames < 5) return Result(false, e.message ?: "injoignable", codec, w, h, 0.0, 0L, 0.0)
        } finally { runCatching { client.close() } }
        if (encrypted) return Result(false, ENCRYPTED, codec, w, h, 0.0, 0L, 0.0)
        // At 90 kHz, timestamps 0 and 450000 give 5 s; when the timestamps do not advance,
        // wall-clock time is used instead.
        val dur = if (lastTs > firstTs) (lastTs - firstTs) / 90_000.0 else (System.currentTimeMillis() - t0) / 1000.0
        // This counts intervals, not frames, so 126 frames over 5 s gives 25 fps.
        val fps = if (dur > 0.5) (frames - 1) / dur else 0.0
        // Keyframes at 0, 180000 and 360000 give 360000 / 90 / 2 = 2000 ms.
        val gop = if (keyTs.size >= 2) ((keyTs.last() - keyTs.first()) / 90.0 / (keyTs.size - 1)).toLong() else 0L
        // Elapsed time includes connection setup, so 2,500,000 bytes in 5000 ms gives 4.0 Mb/s.
        val mbps = (System.currentTimeMillis() - t0).let { e -> if (e > 500) bytes * 8.0 / (e / 1000.0) / 1e6 else 0.0 }
        return Result(true, "", codec, w, h, fps, gop, mbps)
    }

    class CamInfo(val cam: Camera, val sub: Result, val main: Result)

    /**
     * The two probes run one after the other, so this can take twice the time budget.
     */
    fun probeCam(cam: Camera): CamInfo =
        CamInfo(cam, probe(cam.url(true)), probe(cam.url(false)))
}
