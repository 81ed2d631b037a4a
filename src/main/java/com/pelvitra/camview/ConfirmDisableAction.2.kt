package com.pelvitra.camview

class ConfirmDisableAction(
    private val activity: MainActivity,
    private val cam: Camera
) : () -> Unit {
    override fun invoke() {
        // The reload callback is handed to confirmDisable, which decides whether to run it.
        CameraActions.confirmDisable(activity, cam, ReloadAfterDisableAction(activity))
    }
}
