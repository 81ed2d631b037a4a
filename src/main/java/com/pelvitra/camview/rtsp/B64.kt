/*
 * Encodes bytes with the standard alphabet and '=' padding, three input bytes to four characters.
 * Decoding skips any character outside both alphabets and packs 6-bit values into bytes.
 */
package com.pelvitra.camview.rtsp

import java.io.ByteArrayOutputStream

/** Minimal Base64; decoding also accepts the URL-safe alphabet. */
object B64 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun encode(b: ByteArray): String {
        val sb = StringBuilder()
        var i = 0
        while (i < b.size) {
            val b0 = b[i].toInt() and 0xFF
            val b1 = if (i + 1 < b.size) b[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < b.size) b[i + 2].toInt() and 0xFF else 0
            val n = (b0 shl 16) or (b1 shl 8) or b2
            sb.append(ALPHABET[(n shr 18) and 0x3F])
            sb.append(ALPHABET[(n shr 12) and 0x3F])
            // A trailing group of one byte yields two characters plus "==", and a group of two
            // bytes yields three characters plus "=".
            sb.append(if (i + 1 < b.size) ALPHABET[(n shr 6) and 0x3F] else '=')
            sb.append(if (i + 2 < b.size) ALPHABET[n and 0x3F] else '=')
            i += 3
        }
        return sb.toString()
    }

    fun decode(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        var bits = 0
        var buf = 0
        for (c in s) {
            // Characters outside the alphabets, such as '=' and whitespace, are skipped by the
            // continue.
            val v = when (c) {
                in 'A'..'Z' -> c - 'A'
                in 'a'..'z' -> c - 'a' + 26
                in '0'..'9' -> c - '0' + 52
                '+', '-' -> 62
                '/', '_' -> 63
                else -> continue
            }
            buf = (buf shl 6) or v
            bits += 6
            // A byte is written each time at least 8 bits are pending. For example, two characters
            // give 12 bits, which makes one byte, and the 4 leftover bits at the end are dropped.
            if (bits >= 8) {
                bits -= 8
                out.write((buf shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
