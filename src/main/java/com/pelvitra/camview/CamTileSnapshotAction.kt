package com.pelvitra.camview

import android.view.View

internal class CamTileSnapshotAction (
    private val tile: MainActivity.Tile,
    private val activity: MainActivity,
    private val player: CamPlayer,
    private val snapKey: String
) : () -> Unit {
    /**
     * The fade lasts 250 ms. Only then is the snapshot set to GONE, so it stops covering the tile.
     */
    override fun invoke() {
        // Fondu sur le snapshot seul : la surface vidéo, en dessous,
        // se révèle par transparence.
        tile.snapView.animate().alpha(0f).setDuration(250).withEndAction {
            tile.snapView.visibility = View.GONE
        }.start()
        // Au bout de 3 s, mémoriser une capture de la case.
        activity.handler.postDelayed({
            player.snapshot()?.let { Img.store(activity, snapKey, it) }
        }, 3000L)
    }
}
