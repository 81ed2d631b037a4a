package com.pelvitra.camview.rtsp

/** Video codec. */
enum class Codec { H264, H265 }
