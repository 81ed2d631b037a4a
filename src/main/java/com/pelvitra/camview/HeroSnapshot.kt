/*
 * Fades out and hides the hero's still image, then 3 s later takes a player snapshot and stores it
 * under "snap:" plus the camera id.
 */
package com.pelvitra.camview

import android.view.View
import android.widget.ImageView

class HeroSnapshot(
    private val sn2: ImageView,
    private val activity: HomeActivity,
    private val player: CamPlayer,
    private val camera: Camera,
) : () -> Unit {
    override fun invoke() {
        sn2.animate().alpha(0f).setDuration(250).withEndAction { sn2.visibility = View.GONE }.start()
        activity.handler.postDelayed({
            val bmp = player.snapshot()
            // Nothing is stored when snapshot() returns null.
            if (bmp != null) Img.store(activity, "snap:" + camera.id, bmp)
        }, 3000)
    }
}
