package com.pelvitra.camview

internal class RefreshAfterRenameAction (
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Recharger les caméras renommées puis reconstruire la page.
        activity.loadCameras()
        // Cameras are reloaded first, so the rebuild after release sees the new names.
        activity.releaseAll()
        activity.buildPage()
    }
}
