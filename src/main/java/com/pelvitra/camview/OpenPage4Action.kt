/*
 * Opens settings page 4 by calling page4 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage4Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page4()
}
