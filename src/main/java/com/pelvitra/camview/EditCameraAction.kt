package com.pelvitra.camview

import android.content.Intent

/** ACTION modifier la cam (ouvre l'écran d'édition). */
class EditCameraAction(private val activity: HomeActivity, private val camera: Camera) : () -> Unit {
    override fun invoke() {
        // The edit screen gets the camera through the "id" extra.
        activity.startActivity(
            Intent(activity, EditCameraActivity::class.java).putExtra("id", camera.id)
        )
    }
}
