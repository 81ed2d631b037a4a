/*
 * Relays the TV's input events for one HDMI source in a mosaic tile to that tile's status text. A
 * refused connection shows a message. When video becomes available, the status is cleared, the
 * source is marked as seen and the HDMI geometry is applied after 700 ms. Lost video brings the
 * status back with a reason.
 */
package com.pelvitra.camview

import android.media.tv.TvView
import android.view.View

class HdmiTileCallback (
    private val hdmi: TvInputs.Hdmi,
    private val tile: MainActivity.Tile,
    private val activity: MainActivity,
    private val view: TvView
) : TvView.TvInputCallback() {
    override fun onConnectionFailed(inputId: String) {
        Diag.log("Mosaïque : source « ${hdmi.label} » refusée par la TV")
        tile.status.text = "${hdmi.label}\n${L.t("La TV n'autorise pas cette entrée dans une case")}"
    }

    override fun onVideoAvailable(inputId: String) {
        activity.hdmiSeen[hdmi.id] = true
        tile.status.text = ""
        tile.status.visibility = View.GONE
        Diag.log("Mosaïque : source « ${hdmi.label} » : la TV dit « image disponible » dans la case" +
                if (activity.glMosaic != null) " (au-dessus de la mosaïque GL)" else "")
        activity.handler.postDelayed({
            // Identity check: the geometry is skipped if the tile was given another TvView in the
            // meantime.
            if (tile.hdmiView === view) activity.hdmiGeometry(hdmi, view)
        }, 700)
    }

    override fun onVideoUnavailable(inputId: String, reason: Int) {
        tile.status.visibility = View.VISIBLE
        // Reason 5 reads as no signal, 0 to 3 as still connecting, and anything else as no image.
        val specific = when {
            reason == 5 -> L.t("Pas de signal sur cette entrée")
            reason in 0..3 -> L.t("Connexion à l'entrée…")
            else -> L.t("Pas d'image sur cette entrée")
        }
        // The full-screen hint is added only outside 0 to 3, while the tile is still connecting.
        tile.status.text = "${hdmi.label}\n$specific" +
                if (reason !in 0..3) "\n" + L.t("OK : voir en plein écran") else ""
        Diag.log("Mosaïque : source « ${hdmi.label} » sans image (raison $reason)")
    }
}
