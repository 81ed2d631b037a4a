package com.pelvitra.camview

import android.app.Activity

/** ACTION retire de l'accueil ou de la mosaïque (sans supprimer). */
class ConfirmDisableAction private constructor(
    private val activity: Activity,
    private val camera: Camera,
    private val done: () -> Unit
) : () -> Unit {
    // The home rebuild is passed in to run after confirmation.
    constructor(activity: HomeActivity, camera: Camera) : this(activity, camera, BuildAfterDisableAction(activity))
    constructor(activity: MainActivity, cam: Camera) : this(activity, cam, ReloadAfterDisableAction(activity))

    override fun invoke() {
        // The rebuild or reload callback is handed to confirmDisable, which decides whether to run it.
        CameraActions.confirmDisable(activity, camera, done)
    }
}
