package com.pelvitra.camview.rtsp

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * RFC 6184 (H.264) / RFC 7798 (H.265) depacketizer over RTP.
 * Reassembles FU-A / FU (fragments) into NAL units and groups them
 * into access units delimited by the RTP marker bit OR a change of
 * RTP timestamp.
 * NAL units are emitted with a 00 00 00 01 start code.
 */
class Depacketizer(
    private val codec: Codec,
    private val listener: RtspListener,
    /** RTP payload type the stream is locked to (-1 = accept any PT). */
    expectedPt: Int = -1,
) {
    private var expectedPt = expectedPt
    // Packet count per PT (diagnostics and PT switching).
    // Bounded: never grows beyond 8 entries.
    private val ptSeen = LinkedHashMap<Int, Int>()
    // Preallocated buffers: avoid reallocations on the media path.
    private val au = ByteArrayOutputStream(1 shl 18)   // current access unit (Annex B)
    private val types = ArrayList<Int>()
    private var auTs = -1L
    private val fu = ByteArrayOutputStream(1 shl 18)
    private var lastSeq = -1
    // State reset on reception loss. corrupted: current AU no longer complete,
    // dropped at flush. waitKey: skip AUs until the next
    // complete AU carrying an IDR (H264 type 5 / H265 16..21).
    private var corrupted = false
    private var waitKey = false

    /** PT distribution for the current session (clean diagnostics). */
    fun seenPts(): String =
        ptSeen.entries.joinToString(",") { "${it.key}×${it.value}" }.ifEmpty { "aucun" }
    // Packets accepted so far; the PT is only switched before the first one.
    private var accepted = 0L

    /** Feed a single RTP packet; 'len' is the used portion of the buffer. */
    @Throws(IOException::class)
    fun onRtp(p: ByteArray, len: Int) {
        // RTP version must be 2 (0x80): anything else is not RTP and is dropped.
        if ((p[0].toInt() and 0xC0) != 0x80) return
        val padding = (p[0].toInt() and 0x20) != 0
        val extension = (p[0].toInt() and 0x10) != 0
        val b1 = p[1].toInt() and 0xFF
        // PT filter: with a known PT, packets of any other PT are dropped. Before
        // any packet has been accepted, a dominant dynamic PT (≥ 30 packets, ≥ 96)
        // replaces the expected one.
        val pt = b1 and 0x7F
        if (ptSeen.size < 8 || ptSeen.containsKey(pt)) ptSeen.merge(pt, 1) { a, _ -> a + 1 }
        if (expectedPt >= 0 && pt != expectedPt) {
            if (accepted == 0L && (ptSeen[pt] ?: 0) >= 30 && pt >= 96) expectedPt = pt
            else return
        }
        accepted++
        val marker = (b1 and 0x80) != 0
        val seq = ((p[2].toInt() and 0xFF) shl 8) or (p[3].toInt() and 0xFF)
        val ts = ((p[4].toLong() and 0xFF) shl 24) or ((p[5].toLong() and 0xFF) shl 16) or
                ((p[6].toLong() and 0xFF) shl 8) or (p[7].toLong() and 0xFF)

        var off = 12 + (p[0].toInt() and 0x0F) * 4
        // Header extension (X bit): skip it.
        if (extension) {
            if (off + 4 > len) return
            off += (((p[off + 2].toInt() and 0xFF) shl 8) or (p[off + 3].toInt() and 0xFF)) * 4 + 4
        }
        // Padding (P bit): the count is in the LAST byte (RFC 3550 §5.1).
        var end = len
        if (padding) end -= p[len - 1].toInt() and 0xFF
        if (off >= end) return

        // Loss detection: on a sequence hole, drop the in-progress fragment, discard
        // the rest of the AU, and skip AUs until the next complete AU containing an IDR
        // (H264 type 5 / H265 16..21). waitKey is enforced in flush().
        val lost = lastSeq >= 0 && seq != ((lastSeq + 1) and 0xFFFF)
        if (lost) {
            fuActive = false
            corrupted = true
            waitKey = true
        }
        lastSeq = seq

        // Change of timestamp → previous AU is finished.
        if (auTs >= 0 && ts != auTs) flush()
        auTs = ts
        // The AU started by this packet may also be missing lost packets.
        if (lost) corrupted = true

        if (codec == Codec.H264) h264(p, off, end) else h265(p, off, end)

        if (marker) flush()
    }

    // FU reassembly state.
    private var fuActive = false

    private fun h264(p: ByteArray, o: Int, len: Int) {
        val nalType = p[o].toInt() and 0x1F
        when {
            nalType in 1..23 -> addNal(p, o, len - o, nalType)          // single NAL
            nalType == 28 -> {                                         // FU-A
                val hdr = len - o
                if (hdr < 2) return
                val fuHeader = p[o + 1].toInt()
                val start = fuHeader and 0x80 != 0
                val end = fuHeader and 0x40 != 0
                val inner = fuHeader and 0x1F
                if (start) {
                    fu.reset()
                    fu.write((p[o].toInt() and 0xE0) or inner) // reconstructed NAL header
                    fuActive = true
                }
                if (!fuActive) return
                fu.write(p, o + 2, hdr - 2)
                if (end) {
                    val nal = fu.toByteArray()
                    addNal(nal, 0, nal.size, inner)
                    fuActive = false
                }
            }
            nalType == 24 -> {                                         // STAP-A (aggregation)
                var ptr = o + 1
                while (ptr + 2 <= len) {
                    val size = ((p[ptr].toInt() and 0xFF) shl 8) or (p[ptr + 1].toInt() and 0xFF)
                    ptr += 2
                    if (size == 0 || ptr + size > len) break
                    addNal(p, ptr, size, p[ptr].toInt() and 0x1F)
                    ptr += size
                }
            }
            // FU-B / MTAP / others: ignored.
        }
    }

    private fun h265(p: ByteArray, o: Int, len: Int) {
        if (len - o < 3) return
        val nalType = (p[o].toInt() shr 1) and 0x3F
        when {
            nalType == 49 -> {                                         // FU (H.265)
                val fuHeader = p[o + 2].toInt()
                val start = fuHeader and 0x80 != 0
                val end = fuHeader and 0x40 != 0
                val inner = fuHeader and 0x3F
                if (start) {
                    fu.reset()
                    val h0 = (p[o].toInt() and 0x81) or (inner shl 1)
                    fu.write(h0)
                    fu.write(p[o + 1].toInt())
                    fuActive = true
                }
                if (!fuActive) return
                fu.write(p, o + 3, len - o - 3)
                if (end) {
                    val nal = fu.toByteArray()
                    addNal(nal, 0, nal.size, inner)
                    fuActive = false
                }
            }
            nalType == 48 -> {                                         // AP (aggregation H.265)
                var ptr = o + 2
                while (ptr + 2 <= len) {
                    val size = ((p[ptr].toInt() and 0xFF) shl 8) or (p[ptr + 1].toInt() and 0xFF)
                    ptr += 2
                    if (size == 0 || ptr + size > len) break
                    addNal(p, ptr, size, (p[ptr].toInt() shr 1) and 0x3F)
                    ptr += size
                }
            }
            nalType == 50 -> { /* PACI: ignored */ }
            else -> addNal(p, o, len - o, nalType)
        }
    }

    private fun addNal(b: ByteArray, off: Int, len: Int, type: Int) {
        au.write(START)
        au.write(b, off, len)
        types.add(type)
    }

    private fun flush() {
        if (au.size() > 0 && !corrupted) {
            val ts = types.toIntArray()
            if (waitKey && isKey(ts)) waitKey = false          // resync on an AU carrying an IDR
            if (!waitKey) listener.onAccessUnit(au.toByteArray(), ts, auTs)
        }
        au.reset()
        types.clear()
        corrupted = false
    }

    /** Does this AU carry an IDR NAL (random-access point)? */
    private fun isKey(t: IntArray): Boolean =
        if (codec == Codec.H264) t.any { it == 5 }              // IDR slice H.264
        else t.any { it in 16..21 }                             // IRAP H.265 (BLA/IDR/CRA)

    companion object {
        val START = byteArrayOf(0, 0, 0, 1)
    }
}
