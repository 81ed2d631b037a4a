package com.pelvitra.camview.rtsp

class RtspException(message: String, val authFailed: Boolean = false, val code: Int = 0) : Exception(message) {
    // 453 Not Enough Bandwidth / 503 Service Unavailable: server busy.
    val busy get() = code == 453 || code == 503
}
