package com.pelvitra.camview

import android.view.View

// Vignette en direct : retire l'étiquette hors ligne et l'image, puis enregistre un snapshot.

class RowTileUpdate(
    private val t: HomeActivity.RowTile,
    private val activity: HomeActivity,
    private val player: CamPlayer,
) : () -> Unit {
    override fun invoke() {
        // Clearing offBadge makes this block run once per tile. The log line appears only if the
        // badge was showing.
        t.offBadge?.let { badge ->
            if (badge.visibility == View.VISIBLE) Diag.log("Accueil : ${t.cam.name} en direct → étiquette « hors ligne » retirée")
            badge.visibility = View.GONE
            t.offBadge = null
        }
        // Same 250 ms fade, then GONE.
        t.img.animate().alpha(0f).setDuration(250).withEndAction { t.img.visibility = View.GONE }.start()
        // Snapshot 3 s après le passage en direct.
        activity.handler.postDelayed({
            val bmp = player.snapshot()
            if (bmp != null) Img.store(activity, "snap:" + t.cam.id, bmp)
        }, 3000)
    }
}
