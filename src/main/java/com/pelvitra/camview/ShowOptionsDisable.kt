/*
 * Asks to confirm disabling the camera, passing ShowOptionsFinish, which closes the activity, as
 * callback.
 */
package com.pelvitra.camview

class ShowOptionsDisable(
    private val activity: PlayerActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        CameraActions.confirmDisable(activity, camera, ShowOptionsFinish(activity))
    }
}
