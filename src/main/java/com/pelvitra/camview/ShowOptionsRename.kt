/*
 * Starts renaming the camera with ShowOptionsRenameDone as the completion callback.
 */
package com.pelvitra.camview

class ShowOptionsRename(
    private val activity: PlayerActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        CameraNames.rename(activity, camera, ShowOptionsRenameDone(activity, camera))
    }
}
