/*
 * Replaces the activity's alert preferences with a fresh load, then reruns every refresher.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.AlertPrefs

internal class ReloadAlertPrefs(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() { activity.ap = AlertPrefs.load(activity); activity.refreshers.forEach { it() } }
}
