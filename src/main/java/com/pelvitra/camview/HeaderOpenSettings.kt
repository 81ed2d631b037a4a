/*
 * Starts SettingsActivity with an explicit intent; no lock is checked here, so
 * HeaderRequireSettings wraps it.
 */
package com.pelvitra.camview

import android.content.Intent

// Ouvre les réglages.

class HeaderOpenSettings(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }
}
