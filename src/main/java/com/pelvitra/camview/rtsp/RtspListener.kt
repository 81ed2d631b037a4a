package com.pelvitra.camview.rtsp

import java.io.IOException

/** Callbacks of an RTSP session. */
interface RtspListener {
    /** Human-readable message describing the steps of connecting to the stream. */
    fun onStage(stage: String) {}

    /** Video track of the stream. */
    fun onTrack(track: VideoTrack)

    /** Audio track of the stream. */
    fun onAudioTrack(info: AudioInfo) {}

    /**
     * Diagnostic: range requested at PLAY (`asked`) then the one the server confirms in its
     * response (`answered`, null if absent).
     */
    fun onPlayRange(asked: String, answered: String?) {}

    /**
     * Access unit assembled according to the codec; NALs start with start codes 00 00 00 01.
     */
    @Throws(IOException::class)
    fun onAccessUnit(au: ByteArray, nalTypes: IntArray, rtpTimestamp: Long)

    /** Audio access unit assembled according to the codec; µ-law/A-law = raw samples. */
    fun onAudio(data: ByteArray, off: Int, len: Int, rtpTimestamp: Long) {}
}
