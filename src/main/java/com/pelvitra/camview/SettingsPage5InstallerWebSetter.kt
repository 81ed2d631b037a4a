/*
 * Stores v as installerWeb on activity.s, then calls activity.save() right after.
 */
package com.pelvitra.camview

internal class SettingsPage5InstallerWebSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(v: String) {
        activity.s.installerWeb = v
        activity.save()
    }
}
