package com.pelvitra.camview

import android.content.Intent

internal class OpenSettingsAction (
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Starts SettingsActivity with no extras.
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }
}
