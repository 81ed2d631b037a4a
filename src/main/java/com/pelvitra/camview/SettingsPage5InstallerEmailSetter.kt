/*
 * Stores v as installerEmail on activity.s, then calls activity.save() right after.
 */
package com.pelvitra.camview

internal class SettingsPage5InstallerEmailSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(v: String) {
        activity.s.installerEmail = v
        activity.save()
    }
}
