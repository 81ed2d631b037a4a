/*
 * Opens settings page 8 by calling page8 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage8Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page8()
}
