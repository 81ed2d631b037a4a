/*
 * Reruns every refresher the settings activity currently holds, in list order.
 */
package com.pelvitra.camview

internal class RefreshAllAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() { activity.refreshers.forEach { it() } }
}
