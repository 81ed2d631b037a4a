/*
 * Strips the RTP header from each audio packet and passes the payload to the listener's onAudio
 * along with the packet's RTP timestamp, as offsets into the same array. For µ-law/A-law the whole
 * payload goes out in one call. For AAC it reads the RFC 3640 AU-header section using the track's
 * sizeLength and indexLength, then emits one call per access unit.
 */
package com.pelvitra.camview.rtsp

/**
 * Audio counterpart of [Depacketizer]. µ-law/A-law: the RTP payload is the raw
 * sample stream (RFC 3551). AAC: RFC 3640 AAC-hbr framing.
 */
class AudioDepacketizer(
    private val info: AudioInfo,
    private val listener: RtspListener,
) {

    fun onRtp(p: ByteArray, len: Int) {
        val v = p[0].toInt()
        if ((v and 0xC0) != 0x80) return
        val padding = (v and 0x20) != 0
        val extension = (v and 0x10) != 0
        val cc = v and 0x0F
        val ts = ((p[4].toLong() and 0xFF) shl 24) or ((p[5].toLong() and 0xFF) shl 16) or
                ((p[6].toLong() and 0xFF) shl 8) or (p[7].toLong() and 0xFF)
        var off = 12 + cc * 4
        if (extension) {
            if (off + 4 > len) return
            off += ((p[off + 2].toInt() and 0xFF) shl 8 or (p[off + 3].toInt() and 0xFF)) * 4 + 4
        }
        var end = len
        // The padding count sits in the last byte of the packet and is removed from the end.
        if (padding) end -= (p[end - 1].toInt() and 0xFF)
        if (off >= end) return
        if (info.codec != AudioCodec.AAC) {
            listener.onAudio(p, off, end - off, ts)
            return
        }
        // AAC-hbr, RFC 3640. No fragmentation.
        if (end - off < 2) return
        // The first two payload bytes give the total AU-header length in bits, not bytes.
        val hdrBits = ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)
        val hdrBytes = (hdrBits + 7) / 8
        if (off + 2 + hdrBytes > end) return
        val auHdrLen = info.sizeLength + info.indexLength
        if (auHdrLen <= 0) return
        // For example, sizeLength 13 and indexLength 3 give 16-bit headers, so hdrBits 32 means
        // two AUs, 4 header bytes, and data starting at off + 6.
        val count = hdrBits / auHdrLen
        var dataOff = off + 2 + hdrBytes
        var bitPos = 0
        for (i in 0 until count) {
            var size = 0
            for (b in 0 until auHdrLen) {
                val bit = bitPos + b
                val byteIdx = off + 2 + (bit shr 3)
                val bitVal = (p[byteIdx].toInt() shr (7 - (bit and 7))) and 1
                size = (size shl 1) or bitVal
            }
            bitPos += auHdrLen
            // The header packs the size first and the index last, so shifting out indexLength bits
            // leaves the size.
            size = size shr info.indexLength
            // Stops at the first zero or overrunning size; AUs before it have already been
            // delivered.
            if (size <= 0 || dataOff + size > end) break
            listener.onAudio(p, dataOff, size, ts)
            dataOff += size
        }
    }
}
