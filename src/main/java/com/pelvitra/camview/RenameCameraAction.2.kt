package com.pelvitra.camview

internal class RenameCameraAction (
    private val activity: MainActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        // Passes the page refresh to the rename as its callback.
        CameraNames.rename(activity, camera, RefreshAfterRenameAction(activity))
    }
}
