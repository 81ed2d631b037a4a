package com.pelvitra.camview

/** ACTION retire de l'accueil (sans supprimer). */
class ConfirmDisableAction(private val activity: HomeActivity, private val camera: Camera) : () -> Unit {
    override fun invoke() {
        // The home rebuild is passed in to run after confirmation.
        CameraActions.confirmDisable(activity, camera, BuildAfterDisableAction(activity))
    }
}
