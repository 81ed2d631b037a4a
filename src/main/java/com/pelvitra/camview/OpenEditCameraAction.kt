/*
 * Opens the camera editor with no id extra, unlike the by-id variant.
 */
package com.pelvitra.camview

import android.content.Intent

internal class OpenEditCameraAction (
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, EditCameraActivity::class.java))
    }
}
