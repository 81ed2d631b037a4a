package com.pelvitra.camview.cap

/** Statistiques du flux : cadences mémorisées si des images arrivent, description codec et taille. */
internal class OpenStatsAction(private val slot: CapacityActivity.Tester.Slot) :
    (Boolean, Int, Int, Double, Double, Double) -> Unit {
    override fun invoke(h265: Boolean, w: Int, h: Int, inFps: Double, outFps: Double, loss: Double) {
        // Readings at 0.5 fps or below leave rates and samples unchanged; desc is still updated.
        if (inFps > 0.5) {
            slot.inFps = inFps; slot.outFps = outFps; slot.samples++
        }
        slot.desc = (if (h265) "H.265 " else "H.264 ") + w + "×" + h
    }
}
