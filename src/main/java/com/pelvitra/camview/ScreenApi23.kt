/*
 * Reports the physical pixel size of a display's mode, for API 23+ callers.
 */
package com.pelvitra.camview

import android.view.Display

/** Lecture de la résolution physique depuis les modes d'écran (API 23+, isolé). */
@androidx.annotation.RequiresApi(23)
object ScreenApi23 {
    fun physical(d: Display): IntArray? {
        val modes = d.supportedModes
        var best: Display.Mode? = d.mode
        for (m in modes) {
            if (best == null || m.physicalHeight * m.physicalWidth > best!!.physicalHeight * best!!.physicalWidth) {
                best = m
            }
        }
        // The current mode wins; the largest-area supported mode is used only when d.mode is null.
        val m = d.mode ?: best ?: return null
        return intArrayOf(m.physicalWidth, m.physicalHeight)
    }
}
