/*
 * Stores v as installerName on activity.s, then calls activity.save() right after.
 */
package com.pelvitra.camview

internal class SettingsPage5InstallerNameSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(v: String) {
        activity.s.installerName = v
        activity.save()
    }
}
