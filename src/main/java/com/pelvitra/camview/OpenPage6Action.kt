/*
 * Opens settings page 6 by calling page6 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage6Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page6()
}
