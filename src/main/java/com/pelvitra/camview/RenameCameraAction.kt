/*
 * Renames a camera via CameraNames.rename, passing along a follow-up chosen for the calling
 * screen.
 */
package com.pelvitra.camview

import android.app.Activity

/** ACTION renommer une cam (accueil ou mosaïque). */
class RenameCameraAction private constructor(
    private val activity: Activity,
    private val camera: Camera,
    private val done: () -> Unit
) : () -> Unit {
    /**
     * The public constructors fix the follow-up by activity type: the home screen rebuilds, the
     * mosaic refreshes.
     */
    constructor(activity: HomeActivity, camera: Camera) : this(activity, camera, BuildAfterRenameAction(activity))
    constructor(activity: MainActivity, camera: Camera) : this(activity, camera, RefreshAfterRenameAction(activity))

    override fun invoke() {
        CameraNames.rename(activity, camera, done)
    }
}
