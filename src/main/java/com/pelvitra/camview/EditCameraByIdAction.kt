/*
 * Opens the camera editor for one existing camera, passing its id as the "id" extra.
 */
package com.pelvitra.camview

import android.content.Intent

internal class EditCameraByIdAction (
    private val activity: MainActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, EditCameraActivity::class.java)
                .putExtra("id", camera.id)
        )
    }
}
