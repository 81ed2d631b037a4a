package com.pelvitra.camview.rtsp

/** Description of the audio track. */
class AudioInfo(
    val codec: AudioCodec,
    val payloadType: Int,
    val sampleRate: Int,
    val channels: Int,
    val control: String,
    /** AudioSpecificConfig for AAC. */
    val config: ByteArray,
    /** RFC 3640 AAC-hbr lengths. */
    val sizeLength: Int,
    val indexLength: Int,
)
