/*
 * Formats a camera stream as name, codec, resolution, frame rate and bitrate in kb/s.
 */
package com.pelvitra.camview.cap

internal object StorageStreamLine : (CamStorage.Stream) -> CharSequence {
    override fun invoke(s: CamStorage.Stream) =
        s.camName + " : " + s.codec + " " + s.w + "×" + s.h + " " + s.fps + " i/s " + s.kbps + " kb/s"
}
