/*
 * Starts SettingsActivity with an explicit intent, the same action as HeaderOpenSettings, with no
 * lock.
 */
package com.pelvitra.camview

import android.content.Intent

class OpenSettingsFromMenu(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }
}
