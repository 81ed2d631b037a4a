/*
 * Delegates straight to activity.pageAlertsSimple() each time it is invoked, returning its result.
 */
package com.pelvitra.camview

internal class SettingsSimpleCatsAlertsAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.pageAlertsSimple()
}
