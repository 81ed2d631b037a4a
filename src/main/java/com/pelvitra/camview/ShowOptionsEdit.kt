/*
 * Opens EditCameraActivity for this camera, passing its id under the extra key "id".
 */
package com.pelvitra.camview

import android.content.Intent

class ShowOptionsEdit(
    private val activity: PlayerActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, EditCameraActivity::class.java).putExtra("id", camera.id))
    }
}
