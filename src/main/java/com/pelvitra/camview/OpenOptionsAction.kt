package com.pelvitra.camview

/** ACTION ouvrir les options de la cam. */
class OpenOptionsAction(private val activity: HomeActivity, private val camera: Camera) : () -> Unit {
    override fun invoke() {
        // HomeActivity builds the options for this camera.
        activity.cameraOptions(camera)
    }
}
