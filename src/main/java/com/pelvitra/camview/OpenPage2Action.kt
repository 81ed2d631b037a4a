/*
 * Opens settings page 2 by calling page2 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage2Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page2()
}
