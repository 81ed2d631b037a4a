package com.pelvitra.camview

import android.media.MediaCodecList

object DecoderApi23 {
    /** Plus grand nombre d'instances admises pour le MIME donné, décodeurs matériels
     *  seulement (décodeurs logiciels OMX.google./c2.android. exclus). */
    fun maxInstancesFor(mime: String): Int {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        var max = 0
        for (info in list.codecInfos) {
            if (info.isEncoder) continue                                  // décodeurs seulement
            if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) continue
            // Software decoders are skipped, so only hardware limits count.
            if (info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.")) continue
            // A codec whose capabilities throw counts as 0.
            val n = try { info.getCapabilitiesForType(mime).maxSupportedInstances } catch (_: Exception) { 0 }
            if (n > max) max = n
        }
        return max
    }

    /** Maximum d'instances matérielles calculé pour AVC puis HEVC ; on garde le plus
     *  restrictif des codecs qui annoncent une valeur. */
    fun maxInstances(): Int {
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        var result = 0
        for (mime in arrayOf("video/avc", "video/hevc")) {
            var max = 0
            for (info in infos) {
                if (info.isEncoder) continue
                if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) continue
                if (info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.")) continue
                val n = try { info.getCapabilitiesForType(mime).maxSupportedInstances } catch (_: Exception) { 0 }
                if (n > max) max = n
            }
            // Keeps the smaller limit among codecs that report one. Example: AVC 16 and HEVC 8
            // give 8; if HEVC reports nothing, the result is 16; if neither reports, it is 0.
            if (max > 0) result = if (result == 0) max else minOf(result, max)
        }
        return result
    }
}
