package com.pelvitra.camview

import android.content.Intent

/** ACTION ouvrir les réglages. */
class OpenSettingsAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // Started from the Activity itself, so no NEW_TASK flag is needed.
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }
}
