package com.pelvitra.camview

/** ACTION suppression. */
class ConfirmDeleteAction(private val activity: HomeActivity, private val camera: Camera) : () -> Unit {
    override fun invoke() {
        // The home rebuild is passed in to run after confirmation.
        CameraActions.confirmDelete(activity, camera, BuildAfterDeleteAction(activity))
    }
}
