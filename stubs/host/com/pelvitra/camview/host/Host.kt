/*
 * HOST PART (not the app): what a TV box gives the app and Robolectric lacks.
 * - The H.264 decoder, for the shadow MediaCodec, which knows no codec by itself. It hands each
 *   access unit on as one output buffer, so the player goes through its whole decode loop and
 *   sees its first image.
 * - The video surfaces: Robolectric creates none for a TextureView, so the host hands one to each
 *   TextureView of a screen and to its listener, as the compositor does (the app's own test switch
 *   makes its video views use a TextureView); getBitmap() then gives the picture.
 * The start (AppStart) and the tests use it. Named in the README.
 */
package com.pelvitra.camview.host

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.pelvitra.camview.VideoTextureView
import java.util.WeakHashMap
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Host {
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
                .setMediaFormat(MediaFormat.createVideoFormat(AVC, 1920, 1080))
                .setIsEncoder(false)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .build())
            .build())
    }

    const val NAME = "host.avc.decoder"

    private val fed = WeakHashMap<TextureView, SurfaceTexture>()

    /** Video views draw on a TextureView, whose surface the host gives (see [feedSurfaces]). */
    fun textures() { VideoTextureView.testForceTexture = true }

    /** Gives a surface to each TextureView under [root] that has none yet, and tells its listener. */
    fun feedSurfaces(root: View) {
        if (root is TextureView && root.isAttachedToWindow && root !in fed) {
            val l = root.surfaceTextureListener ?: return
            val st = SurfaceTexture(0)
            fed[root] = st
            root.setSurfaceTexture(st)
            l.onSurfaceTextureAvailable(st, root.width, root.height)
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) feedSurfaces(root.getChildAt(i))
    }
}
