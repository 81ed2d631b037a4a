/*
 * Handles the two-choice dialog on whether HDMI inputs go in tiles, where index 0 means yes and
 * any other means no.
 */
package com.pelvitra.camview

internal class ChooseHdmiInTilesClick (
    private val cur: Boolean,
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val inTiles = i == 0
        // Picking the setting already in force does nothing, so the page is not rebuilt.
        if (inTiles == cur) return
        TvInputs.setInTiles(activity, inTiles)
        Diag.log("Entrées HDMI dans les cases → ${
            if (inTiles) "oui" else "non : rangée des sources de l'accueil seulement"
        } (choix de l'installateur, retenu pour cette TV)")
        activity.page = 0
        activity.buildPage()
        activity.focusMosaic()
    }
}
