/*
 * Stores the settings and callback slots a caller assigns as plain mutable properties; nothing
 * here reads them or uses the view and status passed in.
 */
package com.pelvitra.camview.tv

import android.widget.TextView
import com.pelvitra.camview.VideoTextureView

/** Placeholder player: holds its settings and callbacks but does not play anything. */
class TvPlayer(view: VideoTextureView, status: TextView?) {
    var tile = false
    var volume = 0f
    var sdrRequest = false
    var adopted = false
    var blockInterlaced = false
    var onPlaying: ((Boolean) -> Unit)? = null
    var onHdr: ((String) -> Unit)? = null
    var onInterlaced: ((Boolean) -> Unit)? = null
    var onHeavy: (() -> Unit)? = null
    val units: Int = 1

    /**
     * Both calls return at once, so onPlaying, onHdr, onInterlaced and onHeavy are never invoked
     * from here.
     */
    fun play(urls: List<String>, name: String = "") {}
    fun release() {}

    companion object {
        fun offer(p: TvPlayer?) {}
    }
}
