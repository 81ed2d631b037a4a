/*
 * HOST PART (not the app): the H.264 decoder that a TV box has, for Robolectric's shadow
 * MediaCodec, which knows no codec by itself. The decoder hands each access unit on as one output
 * buffer, so the app's player goes through its whole decode loop and sees its first image.
 * The start (AppStart) and the tests register it. Named in the README.
 */
package com.pelvitra.camview.host

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object HostCodecs {
    private const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC

    fun registerAvc() {
        val config = ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { inBuf, outBuf ->
            // One access unit in, one picture out (its bytes stand for the picture).
            val n = minOf(inBuf.remaining(), outBuf.remaining())
            val slice = inBuf.slice().also { it.limit(n) }
            outBuf.put(slice)
            inBuf.position(inBuf.position() + n)
        }
        ShadowMediaCodec.addDecoder(AVC, config)
        ShadowMediaCodec.addDecoder(NAME, config)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(NAME).setIsEncoder(false).setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(AVC, 3840, 2160))
                .setIsEncoder(false)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .build())
            .build())
    }

    const val NAME = "host.avc.decoder"
}
