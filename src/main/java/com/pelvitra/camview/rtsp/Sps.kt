/*
 * Reads picture width and height from an H.264 or H.265 SPS NAL unit, and flags SPS data whose
 * profile byte looks implausible. Both codec parsers first build a Bits reader, which strips
 * emulation-prevention bytes after the NAL header. They then walk the fields in bitstream order,
 * skipping or reading each one, because every later field sits at a bit position that depends on
 * the earlier variable-length ones. Crop or conformance-window offsets are scaled by chroma
 * subsampling and subtracted from the coded size.
 */
package com.pelvitra.camview.rtsp

/**
 * Taille d'image depuis le SPS.
 */
object Sps {

    /** null si le SPS est illisible (pas un SPS, champ hors plage). */
    fun size(codec: Codec, nal: ByteArray): Pair<Int, Int>? = try {
        // Any exception while parsing yields null, for example an index past the end of the
        // stripped buffer or an Exp-Golomb prefix longer than 31 zeros.
        if (codec == Codec.H264) h264(nal) else h265(nal)
    } catch (_: Exception) { null }

    /**
     * true si le SPS semble brouillé : profil invraisemblable.
     */
    fun garbled(codec: Codec, nal: ByteArray): Boolean {
        return try {
            if (codec == Codec.H264) {
                // Bytes shorter than 4 give -1, which is never in the set, so the SPS counts as
                // garbled.
                val profileIdc = if (nal.size >= 4) nal[1].toInt() and 0xff else -1
                // Profils plausibles (baseline..high et variantes). Le reste =
                // RBSP corrompu → profile_idc aléatoire.
                profileIdc !in h264Profiles
            } else {
                // general_profile_space doit valoir 0, general_profile_idc 1..11
                val ptl = if (nal.size >= 4) nal[3].toInt() and 0xff else -1
                // Byte 3 is the first profile_tier_level byte: its top 2 bits are
                // general_profile_space and its low 5 bits are general_profile_idc; a missing byte
                // also counts as garbled.
                ptl < 0 || ptl shr 6 != 0 || (ptl and 0x1f) !in 1..11
            }
        } catch (_: Exception) { false }
    }

    /** Lecture de bits (RBSP) : ôte les octets anti-émulation 00 00 03. */
    private class Bits(sps: ByteArray, headerBytes: Int) {
        /**
         * Holds the RBSP with the NAL header dropped and emulation bytes removed; p is a bit index
         * into it, counted from the most significant bit.
         */
        private val b: ByteArray
        private var p = 0
        init {
            val out = ArrayList<Byte>(sps.size)
            var zeros = 0
            var i = headerBytes
            while (i < sps.size) {
                val v = sps[i]
                // A 03 that follows two zero bytes is dropped and the zero count resets, so 00 00
                // 03 01 becomes 00 00 01.
                if (zeros >= 2 && v == 3.toByte()) { zeros = 0; i++; continue }
                if (v == 0.toByte()) zeros++ else zeros = 0
                out.add(v); i++
            }
            b = out.toByteArray()
        }
        fun readBits(n: Int): Int {
            var r = 0
            for (k in 0 until n) {
                // Reading past the end of b throws, and size turns that into null.
                val bb = (b[p shr 3].toInt() shr (7 - (p and 7))) and 1
                r = (r shl 1) or bb; p++
            }
            return r
        }
        fun skip(n: Int) { p += n }
        fun readUnsignedExpGolomb(): Int {
            var z = 0
            while (readBits(1) == 0) { z++; if (z > 31) error("exp-golomb") }
            // A prefix of z zeros, then z info bits: "00111" gives z=2 and info 3, so (1 shl 2) -
            // 1 + 3 = 6.
            return if (z == 0) 0 else (1 shl z) - 1 + readBits(z)
        }
        fun readSignedExpGolomb(): Int {
            val v = readUnsignedExpGolomb()
            // Odd codes map to positives and even codes to negatives: 1→1, 2→-1, 3→2, 4→-2.
            return if (v and 1 == 1) (v + 1) / 2 else -(v / 2)
        }
    }

    private val h264Profiles = setOf(
        66, 77, 88, 100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135
    )

    private fun h264(sps: ByteArray): Pair<Int, Int> {
        val b = Bits(sps, 1) // saute l'octet d'en-tête NAL
        val profile = b.readBits(8)
        b.skip(16) // contraintes + niveau
        b.readUnsignedExpGolomb() // sps_id
        var chroma = 1
        // Only these profiles carry chroma_format_idc and the fields that follow it; for any other
        // profile, chroma stays 1 (4:2:0).
        if (profile in intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
            chroma = b.readUnsignedExpGolomb()
            if (chroma == 3) b.skip(1)     // separate_colour_plane_flag
            b.readUnsignedExpGolomb()      // bit_depth_luma-8
            b.readUnsignedExpGolomb()      // bit_depth_chroma-8
            b.skip(1)                      // qpprime_y_zero_transform_bypass
            if (b.readBits(1) == 1) {      // scaling_matrix_present
                // The first 6 lists are 4x4 with 16 coefficients and the rest are 8x8 with 64;
                // their values are read only so that p advances past them.
                val n = if (chroma != 3) 8 else 12
                repeat(n) {
                    if (b.readBits(1) == 1) {
                        val size = if (it < 6) 16 else 64
                        var lastScale = 8; var nextScale = 8
                        repeat(size) {
                            if (nextScale != 0) {
                                val delta = b.readSignedExpGolomb()
                                nextScale = (lastScale + delta + 256) % 256
                            }
                            lastScale = if (nextScale == 0) lastScale else nextScale
                        }
                    }
                }
            }
        }
        b.readUnsignedExpGolomb() // log2_max_frame_num-4
        val pocType = b.readUnsignedExpGolomb()
        when (pocType) {
            0 -> b.readUnsignedExpGolomb()
            1 -> {
                b.skip(1)                  // delta_pic_order_always_zero
                b.readSignedExpGolomb()    // offset_for_non_ref_pic
                b.readSignedExpGolomb()    // offset_for_top_to_bottom_field
                repeat(b.readUnsignedExpGolomb()) { b.readSignedExpGolomb() }
            }
        }
        b.readUnsignedExpGolomb()          // num_ref_frames
        b.skip(1)                          // gaps_in_frame_num
        // Sizes are counted in 16-pixel macroblocks, minus one.
        val mbW = b.readUnsignedExpGolomb() + 1
        val mbH = b.readUnsignedExpGolomb() + 1
        val frameMbsOnly = b.readBits(1)
        if (frameMbsOnly == 0) b.skip(1)   // mb_adaptive_frame_field
        b.skip(1)                          // direct_8x8_inference
        var cl = 0; var cr = 0; var ct = 0; var cb = 0
        if (b.readBits(1) == 1) {          // frame_cropping
            cl = b.readUnsignedExpGolomb(); cr = b.readUnsignedExpGolomb()
            ct = b.readUnsignedExpGolomb(); cb = b.readUnsignedExpGolomb()
        }
        val subW = if (chroma == 0 || chroma == 3) 1 else 2
        // Interlaced streams (frameMbsOnly = 0) double the height unit. For 1920x1080 4:2:0
        // progressive: mbW=120, mbH=68 and bottom crop 4, so h = 68*16 - 4*2 = 1080.
        val subH = (if (chroma == 1) 2 else 1) * (2 - frameMbsOnly)
        val w = mbW * 16 - (cl + cr) * subW
        val h = mbH * 16 * (2 - frameMbsOnly) - (ct + cb) * subH
        return w to h
    }

    private fun h265(sps: ByteArray): Pair<Int, Int> {
        val b = Bits(sps, 2) // saute les 2 octets d'en-tête NAL
        b.skip(4)                          // sps_vps_id
        val maxSubLayersMinus1 = b.readBits(3)
        b.skip(1)                          // temporal_id_nesting
        // profile_tier_level : 2+1+5+32+48 = 88 bits, puis 8 bits de niveau
        b.skip(88)
        b.skip(8)                          // general_level_idc
        // There is one flag pair per sub-layer above the first, so 0..7 entries.
        val subProfile = BooleanArray(maxSubLayersMinus1)
        val subLevel = BooleanArray(maxSubLayersMinus1)
        for (i in 0 until maxSubLayersMinus1) {
            subProfile[i] = b.readBits(1) == 1
            subLevel[i] = b.readBits(1) == 1
        }
        if (maxSubLayersMinus1 > 0) {
            // Unused 2-bit slots pad the flag pairs out to 8 entries. With maxSubLayersMinus1 = 2,
            // 6*2 = 12 bits are skipped.
            repeat(8 - maxSubLayersMinus1) { b.skip(2) }
        }
        for (i in 0 until maxSubLayersMinus1) {
            if (subProfile[i]) b.skip(88)
            if (subLevel[i]) b.skip(8)
        }
        b.readUnsignedExpGolomb()          // sps_id
        val chroma = b.readUnsignedExpGolomb()
        if (chroma == 3) b.skip(1)         // separate_colour_plane_flag
        var w = b.readUnsignedExpGolomb()
        var h = b.readUnsignedExpGolomb()
        if (b.readBits(1) == 1) {          // conformance_window
            // 4:2:0 halves both axes, 4:2:2 halves only the width, and 4:0:0 or 4:4:4 use units of
            // 1.
            val subW = if (chroma == 1 || chroma == 2) 2 else 1
            val subH = if (chroma == 1) 2 else 1
            val cl = b.readUnsignedExpGolomb(); val cr = b.readUnsignedExpGolomb()
            val ct = b.readUnsignedExpGolomb(); val cb = b.readUnsignedExpGolomb()
            w -= subW * (cl + cr); h -= subH * (ct + cb)
        }
        return w to h
    }
}
