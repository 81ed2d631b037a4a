/*
 * Runs when a camera's playback starts: fades out the placeholder, then after 2.5 s records the
 * camera as recent and stores a snapshot.
 */
package com.pelvitra.camview

import com.pelvitra.camview.profile.MainRefused

class PlayRunnable(
    private val mainNow: Boolean,
    private val activity: PlayerActivity,
    private val shownId: String,
    private val player: CamPlayer
) : () -> Unit {
    override fun invoke() {
        // Clears only when mainNow is set and the activity still shows the camera this runnable
        // was built for.
        if (mainNow && !activity.isFinishing && activity.cam.id == shownId) {
            MainRefused.clear(activity, shownId, activity.cam.name)
        }
        activity.placeholder.animate().alpha(0f).setDuration(250)
            .withEndAction { activity.placeholder.visibility = android.view.View.GONE }.start()
        activity.handler.postDelayed({
            // Checked again after the delay because the camera may have changed or the activity
            // closed meanwhile.
            if (!activity.isFinishing && activity.cam.id == shownId) {
                Recents.add(activity, false, shownId)
                // Any snapshot failure is ignored.
                try {
                    val bmp = player.snapshot()
                    if (bmp != null) Img.store(activity, "snap:$shownId", bmp)
                } catch (_: Throwable) {
                }
            }
        }, 2500)
    }
}
