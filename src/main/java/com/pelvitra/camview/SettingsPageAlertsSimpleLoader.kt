/*
 * Replaces activity.ap with freshly loaded AlertPrefs first, then invokes every function in
 * activity.refreshers in list order.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.AlertPrefs

internal class SettingsPageAlertsSimpleLoader(private val activity: SettingsActivity) :() -> Unit{
    override fun invoke() {
        activity.ap = AlertPrefs.load(activity)
        activity.refreshers.forEach { it.invoke() }
    }
}
