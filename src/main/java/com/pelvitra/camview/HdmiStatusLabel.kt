/*
 * Picks the text passed to L.t from the HDMI input's connected flag.
 */
package com.pelvitra.camview

internal class HdmiStatusLabel(private val h: TvInputs.Hdmi) : () -> String {
    override fun invoke() = L.t(if (h.connected) "Branchée · regarder" else "Rien de branché")
}
