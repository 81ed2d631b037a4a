package com.pelvitra.camview

/** ACTION renommer une cam. */
class RenameCameraAction(private val activity: HomeActivity, private val camera: Camera) : () -> Unit {
    override fun invoke() {
        // The home rebuild is passed in to run after the rename.
        CameraNames.rename(activity, camera, BuildAfterRenameAction(activity))
    }
}
