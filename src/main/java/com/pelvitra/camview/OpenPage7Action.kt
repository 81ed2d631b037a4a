/*
 * Opens settings page 7 by calling page7 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage7Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page7()
}
