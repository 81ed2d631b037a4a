package com.pelvitra.camview

class ConfirmDeleteAction(
    private val activity: MainActivity,
    private val cam: Camera
) : () -> Unit {
    override fun invoke() {
        // The reload callback is handed to confirmDelete, which decides whether to run it.
        CameraActions.confirmDelete(activity, cam, ReloadAfterDeleteAction(activity))
    }
}
