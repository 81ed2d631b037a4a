/*
 * Opens settings page 3 by calling page3 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage3Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page3()
}
