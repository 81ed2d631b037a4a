/*
 * Opens settings page 1 by calling page1 on the held activity.
 */
package com.pelvitra.camview

internal class OpenPage1Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page1()
}
