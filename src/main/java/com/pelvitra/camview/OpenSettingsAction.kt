package com.pelvitra.camview

import android.app.Activity
import android.content.Intent

/** ACTION ouvrir les réglages (accueil ou mosaïque). */
class OpenSettingsAction(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        // Started from the Activity itself, so no NEW_TASK flag is needed. Starts SettingsActivity
        // with no extras.
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }
}
