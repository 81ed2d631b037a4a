/*
 * Opens settings page 0 by calling page0 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage0Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page0()
}
