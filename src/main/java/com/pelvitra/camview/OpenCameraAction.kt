package com.pelvitra.camview

/** ACTION ouvrir la cam en grande vue. */
class OpenCameraAction(private val activity: HomeActivity, private val camera: Camera) : () -> Unit {
    override fun invoke() {
        // HomeActivity.openCamera handles the large view.
        activity.openCamera(camera)
    }
}
