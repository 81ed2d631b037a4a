package com.pelvitra.camview.rtsp

/** Supported audio codec tracks. */
enum class AudioCodec { PCMA, PCMU, AAC }
