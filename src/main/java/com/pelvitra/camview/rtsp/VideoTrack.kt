package com.pelvitra.camview.rtsp

/** Flux vidéo choisi dans le SDP. */
class VideoTrack(
    val codec: Codec,
    /** Type de charge utile RTP, détecté dans le SDP. */
    val payloadType: Int,
    /** Contrôle de la piste dans le SDP. */
    val control: String,
    /** H.264 : [SPS, PPS] (sprop-parameter-sets). H.265 : [VPS, SPS, PPS]
     *  (sprop-vps/sps/pps). */
    val sdpParams: List<ByteArray>
)
