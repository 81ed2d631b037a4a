package com.pelvitra.camview

import android.app.Activity

/** ACTION suppression, depuis l'accueil ou la mosaïque. */
class ConfirmDeleteAction private constructor(
    private val activity: Activity,
    private val camera: Camera,
    private val done: () -> Unit
) : () -> Unit {
    // The home rebuild is passed in to run after confirmation.
    constructor(activity: HomeActivity, camera: Camera) : this(activity, camera, BuildAfterDeleteAction(activity))
    constructor(activity: MainActivity, cam: Camera) : this(activity, cam, ReloadAfterDeleteAction(activity))

    override fun invoke() {
        // The rebuild or reload callback is handed to confirmDelete, which decides whether to run it.
        CameraActions.confirmDelete(activity, camera, done)
    }
}
