package com.pelvitra.camview.cap

import com.pelvitra.camview.L

/** Ligne de résultat d'un slot : caméra, flux, images affichées/reçues par seconde. */
private object SettleLine : (CapacityActivity.Tester.Slot) -> CharSequence {
    /**
     * Rates are truncated, not rounded: 24.9 shown and 25.3 received gives 24/25.
     */
    override fun invoke(s: CapacityActivity.Tester.Slot): CharSequence =
        s.cam.name + " " + s.desc + " : " + s.outFps.toInt() + "/" + s.inFps.toInt() + " " +
            L.t("images/s")
}
