/*
 * Calls activity.page7() and then activity.versionRow(), in that order, on each invocation.
 */
package com.pelvitra.camview

internal class SettingsSimpleCatsVersion(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.page7()
        activity.versionRow()
    }
}
