package com.pelvitra.camview.cap

import android.media.MediaCodecInfo

/** Appel API 23 isolé dans sa propre classe. */
object CapApi23 {
    /**
     * Returns 0.0 when the size is unsupported or the range is null.
     */
    fun achievable(vc: MediaCodecInfo.VideoCapabilities, w: Int, h: Int): Double =
        try { vc.getAchievableFrameRatesFor(w, h)?.upper ?: 0.0 } catch (_: Exception) { 0.0 }
}
